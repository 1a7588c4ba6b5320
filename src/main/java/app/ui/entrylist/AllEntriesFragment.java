package app.ui.entrylist;

/**
 * The feed list page of all entries, used when there are no categories.
 */
public class AllEntriesFragment extends CategoryFragment {
}
