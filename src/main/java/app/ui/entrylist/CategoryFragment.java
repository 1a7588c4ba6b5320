/*
 * Shows one page of feed entries as a paged grid and lets the user pull to refresh or open an
 * entry; the row style and column count come from the stored layout type. onCreateView reads the
 * arguments that newInstance sets, and onActivityCreated creates the view model. There the view
 * model's paged results feed the adapter, and the state of the page's refresh work drives the
 * spinner. The loaded flag lets loading start at most once per instance, either at once or from
 * onResume. Tapping a row starts the entry details screen with this page's list settings.
 */
package app.ui.entrylist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import com.squareup.picasso.Picasso;

import feed.reader.app.ui.activities.EntryDetailsActivity;
import feed.reader.app.views.RecyclerEmptyErrorView;

import app.core.AppPrefs;
import app.reader.core.data.entity.FeedEntry;
import app.viewmodel.FeedEntryViewModel;

import yinga.media.tz.R;

/**
 * One page of the feed list: the entries of a category (list type 2: the bookmarks).
 */
public class CategoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The list type handed to the view model and to the details screen; it stays 1 when the
     * fragment has no arguments.
     */
    public int type = 1;
    public int categoryId;
    public boolean isCategory;
    public boolean moveNext;
    /**
     * Set by loadEntries, so onResume does not load again each time the page comes back.
     */
    public boolean loaded;
    public FeedEntryViewModel viewModel;
    public EntryAdapter adapter;
    public RecyclerEmptyErrorView entryList;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Stores the values under the keys that onCreateView reads back; moveNext true defers the
     * first load until onResume.
     */
    public static CategoryFragment newInstance(int type, int categoryId, boolean moveNext) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("position", type);
        args.putInt("id", categoryId);
        args.putBoolean("move_next", moveNext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, type stays 1, categoryId 0 and isCategory false; with arguments,
        // isCategory is always true.
        if (getArguments() != null) {
            type = getArguments().getInt("position", 1);
            categoryId = getArguments().getInt("id");
            isCategory = true;
            moveNext = getArguments().getBoolean("move_next");
        }
        View v = inflater.inflate(R.layout.fragment_entry_list, container, false);
        // The double layout shows two columns; list and large show one.
        String layoutType = AppPrefs.getLayoutType(i());
        // Only the large layout switches rows to the large item layout; the double layout keeps
        // the normal row.
        adapter = new EntryAdapter("layout_type_large".equals(layoutType));
        entryList = v.findViewById(R.id.entry_list);
        entryList.setLayoutManager(new GridLayoutManager(i(), "layout_type_double".equals(layoutType) ? 2 : 1));
        entryList.setAdapter(adapter);
        entryList.setEmptyView(v.findViewById(R.id.empty_view));
        swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(FeedEntryViewModel.class);
        // Each new paged list from the view model is diffed into the adapter for as long as the
        // view lives.
        viewModel.resultLiveData.observe(getViewLifecycleOwner(), adapter::submitList);
        // The spinner turns while this page's refresh work runs.
        viewModel.workManager.getWorkInfosByTagLiveData("tag_feed_refresh_work" + categoryId)
                .observe(getViewLifecycleOwner(), infos -> {
                    // Any unfinished work info keeps the spinner on, and an empty list turns it
                    // off. For categoryId 5 the observed tag is tag_feed_refresh_work5.
                    boolean running = false;
                    for (WorkInfo info : infos) {
                        running |= !info.getState().isFinished();
                    }
                    swipeRefresh.setRefreshing(running);
                });
        // The first page loads at once, the others when first shown.
        if (!moveNext) {
            loadEntries();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loadEntries();
        }
    }

    /**
     * Sets loaded so that later resumes skip loading; it needs viewModel, so it must not run
     * before onActivityCreated has set it.
     */
    public void loadEntries() {
        loaded = true;
        viewModel.loadEntries(i(), type, categoryId, isCategory, false, null);
    }

    @Override
    public void onRefresh() {
        // Pull to refresh only asks the view model to refresh; the spinner is stopped by the work
        // observer, not here.
        viewModel.refreshFeed(categoryId, isCategory);
    }

    /**
     * Does nothing until onCreateView has set entryList.
     */
    public void scrollToTop() {
        if (entryList != null) {
            entryList.scrollToPosition(0);
        }
    }

    public void openEntry(FeedEntry entry) {
        // Passes the entry id with the type, category and flag this page loaded with, plus an
        // empty search query.
        Intent intent = new Intent(i(), EntryDetailsActivity.class);
        intent.putExtra("entry_id", entry.id);
        intent.putExtra("position", type);
        intent.putExtra("id", categoryId);
        intent.putExtra("is_category", isCategory);
        intent.putExtra("search_query", "");
        startActivity(intent);
    }

    public static class EntryHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView date;
        public final TextView excerpt;
        public final ImageView thumbnail;

        public EntryHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            excerpt = view.findViewById(R.id.excerpt);
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }

    public class EntryAdapter extends PagedListAdapter<FeedEntry, EntryHolder> {
        public final boolean large;

        public EntryAdapter(boolean large) {
            // Rows match by entry id. Content counts as unchanged when title, unread and bookmark
            // state agree, so a change in only the date, excerpt or thumbnail does not rebind the
            // row.
            super(new DiffUtil.ItemCallback<FeedEntry>() {
                @Override
                public boolean areItemsTheSame(@NonNull FeedEntry a, @NonNull FeedEntry b) {
                    return a.id == b.id;
                }

                @Override
                public boolean areContentsTheSame(@NonNull FeedEntry a, @NonNull FeedEntry b) {
                    return TextUtils.equals(a.title, b.title) && a.isUnread == b.isUnread
                            && a.isBookmarked == b.isBookmarked;
                }
            });
            this.large = large;
        }

        @NonNull
        @Override
        public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(
                    large ? R.layout.list_item_entry_large : R.layout.list_item_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EntryHolder holder, int position) {
            FeedEntry entry = getItem(position);
            // A null item is a placeholder that the paged list has not loaded yet; the row is left
            // unbound.
            if (entry == null) {
                return;
            }
            holder.title.setText(entry.title);
            holder.date.setText(entry.date);
            // The excerpt's HTML is flattened to plain, trimmed text for the row, and a null
            // excerpt shows as empty.
            holder.excerpt.setText(HtmlCompat.fromHtml(entry.excerpt == null ? "" : entry.excerpt,
                    HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim());
            // Clearing first keeps a recycled row from showing the previous entry's image while
            // the new one loads or when this entry has none.
            holder.thumbnail.setImageDrawable(null);
            try {
                if (!TextUtils.isEmpty(entry.thumbUrl)) {
                    Picasso.get().load(entry.thumbUrl).fit().centerCrop().into(holder.thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener captures this position's entry, and each rebind replaces it.
            holder.itemView.setOnClickListener(v -> openEntry(entry));
        }
    }
}
