/*
 * Tests the import of default feeds that starts with MainActivity. Without a remote value there
 * are three category pages, and picking the second language switches the pages and YouTube
 * entries. With REMOTE set, its version is stored and a device language not listed in it falls
 * back to the first language. A language with no categories leaves a single all-entries page.
 */
package yinga.media.tz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ui.entrylist.AllEntriesFragment;
import app.ui.entrylist.EntryListFragment2;
import feed.reader.app.ui.activities.MainActivity;

/**
 * The defaults import, the language choice and the category pages.
 */
public class FeedDataTest extends AppTestCase {
    /**
     * Version 7 with two languages. "fr" has the categories Monde, with one source, and Sport,
     * with none, plus one YouTube channel UC1. "sw" has an empty category list.
     */
    static final String REMOTE = "{\"version\": 7, \"defaults\": ["
            + "{\"id\": \"fr\", \"name\": \"Francais\", \"categories\": [{\"name\": \"Monde\", \"sources\": [{\"title\": \"A\", \"url\": \"http://localhost/a\"}]},"
            + " {\"name\": \"Sport\", \"sources\": []}], \"youtube\": [{\"title\": \"T\", \"id\": \"UC1\", \"channel\": true}]},"
            + "{\"id\": \"sw\", \"name\": \"Kiswahili\", \"categories\": []}]}";

    /**
     * With no station extra, the activity shows the feed list. Because showFragment commits at
     * once, the container already holds an EntryListFragment2 after setup().
     */
    EntryListFragment2 start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (EntryListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void languageDialogSwitchesToTheOtherLanguagesCategories() throws Exception {
        EntryListFragment2 list = start();
        waitFor(() -> list.adapter.getCount() == 3);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_language));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The current language is checked at row 0.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Picking row 1 switches to the other language, giving the two pages Habari and Dunia and
        // two YouTube types.
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> list.adapter.getCount() == 2 && "Habari".equals(list.adapter.getPageTitle(0)));
        assertEquals("Dunia", list.adapter.getPageTitle(1));
        assertEquals(2, inBackground(() -> app.repository.getYoutubeTypes()).size());
    }

    @Test
    public void remoteDefaultsStoreTheirVersionAndUnknownLanguageTakesTheFirst() throws Exception {
        FirebaseRemoteConfig.getInstance().set("default_feeds_json", REMOTE);
        EntryListFragment2 list = start();
        // The first remote language, fr, gives Monde and Sport as the two pages.
        waitFor(() -> list.adapter.getCount() == 2 && "Monde".equals(list.adapter.getPageTitle(0)));
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("defaults_version", 0));
        assertEquals("UC1", inBackground(() -> app.repository.getYoutubeTypes()).get(0).uniqueId);
    }

    @Test
    public void noCategoriesGiveOneAllEntriesPage() throws Exception {
        FirebaseRemoteConfig.getInstance().set("default_feeds_json", REMOTE);
        EntryListFragment2 list = start();
        waitFor(() -> list.adapter.getCount() == 2);
        // Writing the preference directly is enough, because the list reloads when
        // "feeds_language_code" changes; sw has no categories.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feeds_language_code", "sw").apply();
        // Zero categories produce one page rather than none.
        waitFor(() -> list.adapter.getCount() == 1);
        assertTrue(list.adapter.getItem(0) instanceof AllEntriesFragment);
    }
}
