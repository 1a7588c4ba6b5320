/*
 * Runs the YouTube screen of MainActivity against a MockWebServer that answers the app's YouTube
 * API requests; open stores the server's address in the preferences. The dispatcher builds JSON
 * pages from each request's channelId or playlistId and records every URL in reqs. It can also
 * hold NASA requests on the gate latch, so a test can see the loading state. open starts the
 * activity, waits for the feed list, then selects the YouTube menu item and keeps the
 * YoutubeTabsFragment; page selects a tab and waits for its view; started takes the next launched
 * intent.
 */
package yinga.media.tz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import app.core.AppPrefs;
import app.ui.entrylist.*;
import feed.reader.app.ui.activities.*;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;

public class YoutubeTest extends AppTestCase {
    /**
     * NASA is the channel id behind the first tab and MUSIC the playlist id behind the third, as
     * the addresses checked below show.
     */
    static final String YT = "https://www.youtube.com/", NASA = "UCLA_DiR1FfKNvjuUpBHmylQ", MUSIC = "PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI";
    MockWebServer server = new MockWebServer();
    /**
     * Written on the server's threads and read on the test thread, hence the copy-on-write list.
     */
    List<String> reqs = new CopyOnWriteArrayList<>();
    /**
     * A count of 0 lets NASA requests through. A test swaps in a latch of 1 to hold them, and
     * volatile makes the swap visible to the server thread.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Number of videos on a first page; a later page always adds exactly one more.
     */
    int size = 2;
    ActivityController<MainActivity> ctl;
    YoutubeTabsFragment tabs;

    @Before
    public void setUp() throws Exception {
        // Pages: `size` videos and token P2, then one more; none for BBC; `gate` holds NASA's
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                HttpUrl u = r.getRequestUrl();
                reqs.add(u.toString());
                // Channel requests carry channelId, and the other requests use playlistId as the
                // id.
                String ch = u.queryParameter("channelId"), id = ch != null ? ch : u.queryParameter("playlistId");
                // Blocks the server thread until the current gate reaches zero. gate is read anew
                // for each request, so replacing it holds only later requests.
                if (id.equals(NASA)) gate.await();
                // A request without pageToken is a first page, and only that page carries
                // nextPageToken P2.
                boolean first = u.queryParameter("pageToken") == null;
                StringBuilder sb = new StringBuilder("{" + (first ? "\"nextPageToken\":\"P2\"," : "") + "\"items\":[");
                // A first page gives k = 0 to size-1, a later page only k = size, and ids starting
                // with UC16 (BBC) get no items. With size 2, NASA yields U0 and U1, then U2.
                for (int k = first ? 0 : size; k < (first ? size : size + 1) && !id.startsWith("UC16"); k++) {
                    // vid is the id's first letter plus k, for example U0 for the NASA channel or
                    // P2 for the playlist's second page.
                    String vid = id.charAt(0) + "" + k, v = "{\"videoId\":\"" + vid + "\"}";
                    // A comma goes before every item except those with k % size == 0, which is the
                    // first item of either page. Channel items put the video id under id, and
                    // playlist items put it under snippet.resourceId.
                    sb.append(k % size > 0 ? "," : "").append("{").append(ch != null ? "\"id\":" + v + "," : "")
                            .append("\"snippet\":{\"title\":\"T").append(vid).append("\",\"publishedAt\":\"D").append(vid)
                            .append(ch != null ? "\"" : "\",\"resourceId\":" + v).append("}}");
                }
                return new MockResponse().setBody(sb + "]}");
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Releases any NASA request still held, so shutdown does not wait on a blocked dispatcher
        // thread.
        gate.countDown();
        server.shutdown();
    }

    /**
     * Polls like waitFor, but advances the main looper by 100 ms on each poll, so posted and
     * delayed UI work runs between checks.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return c.getAsBoolean();
        });
    }

    void open(boolean accepted) throws Exception {
        // Points the app at the mock server and sets the terms flag and the types-updated flag
        // together. apply makes the values visible in memory before the activity starts.
        AppPrefs.prefs(app).edit().putString("youtube_api_base_url", server.url("/").toString())
                .putBoolean("youtube_terms_and_privacy", accepted).putBoolean("is_youtube_types_updated", accepted).apply();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        // The feed list must finish loading its three pages before the YouTube item replaces it in
        // the container.
        waitFor(() -> ((EntryListFragment2) shown()).adapter.getCount() == 3);
        ctl.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_youtube));
        tabs = (YoutubeTabsFragment) shown();
    }

    Object shown() {
        return ctl.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    YoutubeVideosFragment page(int i) throws Exception {
        waitFor(() -> tabs.pagerAdapter.getCount() == 3);
        tabs.viewPager.setCurrentItem(i);
        YoutubeVideosFragment f = (YoutubeVideosFragment) tabs.pagerAdapter.getItem(i);
        // The page's view exists only after the pager has attached it, so the wait is needed
        // before callers touch videoList.
        waitFor(() -> f.getView() != null);
        return f;
    }

    /**
     * Gives the list's texts in screen order, for example [TU0, DU0, TU1, DU1] for the titles and
     * dates of two NASA videos.
     */
    static String texts(YoutubeVideosFragment f) {
        List<String> t = new ArrayList<>();
        collectTexts(f.videoList, t);
        return t.toString();
    }

    /**
     * Fires menuId on f, or nothing when f is null, for list taps. It then waits for an activity
     * start and takes that intent. For share it unwraps the chooser's EXTRA_INTENT to reach the
     * intent that carries the text.
     */
    Intent started(int menuId, Fragment f) throws Exception {
        if (f != null) f.onOptionsItemSelected(new RoboMenuItem(menuId));
        until(() -> shadowOf(ctl.get()).peekNextStartedActivity() != null);
        Intent i = shadowOf(ctl.get()).getNextStartedActivity();
        return menuId == R.id.menu_share ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    // The terms until accepted, then one tab per type, the menu group, and the type sync of unseen tabs.
    @Test
    public void acceptingTermsShowsOneTabPerType() throws Exception {
        // With the terms not accepted, the legal dialog must come up and the share item must stay
        // hidden.
        open(false);
        until(() -> tabs.getChildFragmentManager().findFragmentByTag("legalDocsFragment") != null);
        assertFalse(ctl.get().toolbar.getMenu().findItem(R.id.menu_share).isVisible());
        DialogFragment legal = (DialogFragment) tabs.getChildFragmentManager().findFragmentByTag("legalDocsFragment");
        ((AlertDialog) legal.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        page(0);
        TabLayout t = ctl.get().tabs;
        assertEquals("3 NASA BBC News Popular Music", t.getTabCount() + " " + t.getTabAt(0).getText() + " "
                + t.getTabAt(1).getText() + " " + t.getTabAt(2).getText());
        assertTrue(t.isShown() && ctl.get().toolbar.getMenu().findItem(R.id.menu_share).isVisible());
        // The third tab is never selected, yet a request for its playlist must arrive, which is
        // the type sync of unseen tabs.
        until(() -> reqs.stream().anyMatch(s -> s.contains("playlistId=" + MUSIC)));
    }

    // Channel and playlist fill from page 1, load page 2 at the end, refresh replaces; spinner, bar, empty view.
    @Test
    public void channelAndPlaylistRefreshAndLoadMore() throws Exception {
        // Holds NASA's first page so the spinner can be seen while it loads.
        gate = new CountDownLatch(1);
        open(true);
        YoutubeVideosFragment v0 = page(0), v1 = (YoutubeVideosFragment) tabs.pagerAdapter.getItem(1);
        until(() -> v0.swipeRefresh.isRefreshing());
        // The new gate is installed before the old one is released, so the page-2 request that
        // follows is held and the load-more bar stays on screen.
        CountDownLatch g = gate;
        gate = new CountDownLatch(1);
        g.countDown();
        until(() -> texts(v0).equals("[TU0, DU0, TU1, DU1]") && v0.loadMoreBar.isShown());
        gate.countDown();
        // Releasing page 2 appends U2 and hides both the bar and the spinner.
        until(() -> texts(v0).equals("[TU0, DU0, TU1, DU1, TU2, DU2]") && !v0.loadMoreBar.isShown() && !v0.swipeRefresh.isRefreshing());
        // BBC's pages have no items, so its empty view must show.
        until(() -> v1.getView().findViewById(R.id.empty_view).isShown());
        YoutubeVideosFragment v2 = page(2);
        String all = "[TP0, DP0, TP1, DP1, TP2, DP2]";
        until(() -> texts(v2).equals(all));
        // Refresh fetches page 1 and then page 2, two requests, and the list must equal the six
        // texts again rather than double them.
        int n = reqs.size();
        v2.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        until(() -> reqs.size() == n + 2 && texts(v2).equals(all));
    }

    // Open on YouTube and share with the type's address, taps by player mode, search, and the web fallback.
    @Test
    public void openShareTapAndSearchUseTheAddresses() throws Exception {
        open(true);
        YoutubeVideosFragment v0 = page(0);
        // Three items means the first page of 2 and the one video from page 2 have both arrived.
        until(() -> v0.adapter.getItemCount() == 3);
        Intent i = started(R.id.menu_open_on_youtube, v0);
        assertEquals(YT + "channel/" + NASA + " com.google.android.youtube", i.getDataString() + " " + i.getPackage());
        assertTrue(started(R.id.menu_share, v0).getStringExtra(Intent.EXTRA_TEXT).contains(YT + "channel/" + NASA));
        v0.videoList.getChildAt(0).performClick();
        // With the default player mode, a tap opens the vnd.youtube address of the video id.
        assertEquals("vnd.youtube:U0", started(0, null).getDataString());
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_player_options));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        v0.videoList.getChildAt(0).performClick();
        // After picking player option 1, the same tap opens the web watch address instead.
        assertEquals(YT + "watch?v=U0", started(0, null).getDataString());
        YoutubeVideosFragment v2 = page(2);
        String web = YT + "playlist?list=" + MUSIC;
        assertTrue(started(R.id.menu_share, v2).getStringExtra(Intent.EXTRA_TEXT).contains(web));
        // The search action's intent is used to start YoutubeSearchActivity by hand.
        Intent q = started(R.id.action_search, tabs);
        YoutubeSearchActivity s = Robolectric.buildActivity(YoutubeSearchActivity.class, q).setup().get();
        ((EditText) s.findViewById(R.id.search_query)).setText("a b");
        s.findViewById(R.id.search_button).performClick();
        // The space in the query is encoded as %20.
        assertEquals(YT + "results?search_query=a%20b", shadowOf(s).getNextStartedActivity().getDataString());
        // Without the YouTube app only a browser takes the playlist address
        ResolveInfo b = new ResolveInfo();
        b.activityInfo = new ActivityInfo();
        b.activityInfo.packageName = b.activityInfo.name = "b";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), b);
        // With checkActivities(true), Robolectric's startActivity throws for an intent nothing
        // resolves, so the YouTube-package intent fails and only the browser entry registered
        // above matches.
        shadowOf(app).checkActivities(true);
        i = started(R.id.menu_open_on_youtube, v2);
        // The fallback is the playlist web address with no package set.
        assertEquals(web + " null", i.getDataString() + " " + i.getPackage());
    }

    // A type's list position comes back when the screen is rebuilt (it was lost on the list still empty).
    @Test
    public void scrollPositionIsRestored() throws Exception {
        // Ten items on page 1 give room to scroll, so the first completely visible position can be
        // above 0.
        size = 10;
        open(true);
        YoutubeVideosFragment v0 = page(0);
        until(() -> v0.adapter.getItemCount() == 10);
        v0.videoList.scrollToPosition(6);
        LinearLayoutManager lm = (LinearLayoutManager) v0.videoList.getLayoutManager();
        until(() -> lm.findFirstCompletelyVisibleItemPosition() > 0);
        int pos = lm.findFirstCompletelyVisibleItemPosition();
        // recreate destroys and rebuilds the activity from its saved state, so the tabs fragment
        // and its pages are new objects and must be looked up again.
        ctl.recreate();
        tabs = (YoutubeTabsFragment) shown();
        YoutubeVideosFragment n0 = page(0);
        until(() -> n0.adapter.getItemCount() == 10
                && ((LinearLayoutManager) n0.videoList.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == pos);
    }
}
