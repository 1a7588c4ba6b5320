/*
 * Tests feed refreshing against a MockWebServer. The dispatcher serves RSS at /rss, Atom at /atom
 * and 404 for any other path, and records each feed's state at the moment its request arrives.
 * feeds() stores feed rows pointing at the server. sync() runs FeedEntryViewModel.refreshFeed and
 * waits for the tagged WorkManager job to finish, and feedRows() summarises each feed's state,
 * flag and unread count.
 */
package yinga.media.tz;

import static org.junit.Assert.assertEquals;

import androidx.paging.PagedList;
import androidx.work.*;

import org.junit.*;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import app.core.db.AppDatabase;
import app.core.model.FeedSource;
import app.reader.core.data.entity.FeedEntry;
import app.viewmodel.FeedEntryViewModel;
import okhttp3.mockwebserver.*;

public class FeedSyncTest extends AppTestCase {
    /**
     * R1 has a link, description and image enclosure. R2 has only a guid and a date with a numeric
     * offset. The expected rows show R2's address taken from the guid, and its excerpt and
     * thumbnail as null.
     */
    static final String RSS = "<rss version=\"2.0\"><channel><title>C</title><item><title>R1</title><link>http://h/r1</link>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><description>d1</description>"
            + "<enclosure url=\"http://h/r1.jpg\" type=\"image/jpeg\"/></item><item><title>R2</title>"
            + "<guid>http://h/r2</guid><pubDate>Sun, 31 Dec 2023 10:00:00 +0000</pubDate></item></channel></rss>";
    /**
     * One Atom entry with an alternate link, an updated time, a summary and a media-namespace
     * thumbnail. The thumbnail becomes thumbUrl, and the summary becomes the excerpt.
     */
    static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"http://search.yahoo.com/mrss/\">"
            + "<title>F</title><entry><title>A1</title><link rel=\"alternate\" href=\"http://h/a1\"/>"
            + "<updated>2024-01-02T10:00:00Z</updated><summary>s1</summary><m:thumbnail url=\"http://h/a1.jpg\"/></entry></feed>";
    /**
     * Started in setUp and shut down after each test.
     */
    MockWebServer server = new MockWebServer();
    /**
     * One item per request in arrival order: the request path followed by the feed's state, so
     * "/rss1" means state 1.
     */
    List<String> states = new ArrayList<>();
    AppDatabase db;
    FeedEntryViewModel vm;

    @Before
    public void setUp() throws Exception {
        db = app.getRepository().database;
        vm = new FeedEntryViewModel(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The dispatcher runs on the server's thread, so reading the DAO here is allowed.
                // findFirst().get() requires a stored feed whose url ends with the path.
                String p = r.getPath();
                // The feed's state while its download is served
                states.add(p + db.feedDao().getFeeds().stream().filter(f -> f.url.endsWith(p)).findFirst().get().state);
                // Any other path, such as /gone, gets a 404 response.
                return p.equals("/rss") ? new MockResponse().setBody(RSS) : p.equals("/atom")
                        ? new MockResponse().setBody(ATOM) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // Category i + 1 holds the feeds at the space-separated paths of argument i
    void feeds(String... categories) throws Exception {
        List<FeedSource> list = new ArrayList<>();
        for (int i = 0; i < categories.length; i++) {
            for (String p : categories[i].split(" ")) {
                FeedSource f = new FeedSource();
                f.categoryId = i + 1;
                f.url = server.url(p).toString();
                list.add(f);
            }
        }
        inBackground(() -> {
            db.feedDao().insertAll(list);
            return null;
        });
    }

    void sync(int id, boolean isCategory) throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        // Pruning removes finished work, so the single info under this tag afterwards belongs to
        // this refresh and not to a previous sync.
        wm.pruneWork().getResult().get();
        vm.refreshFeed(id, isCategory);
        waitFor(() -> {
            try {
                List<WorkInfo> infos = wm.getWorkInfosByTag("tag_feed_refresh_work" + id).get();
                // A finished state covers succeeded, failed and cancelled, so a failing job ends
                // the wait too.
                return !infos.isEmpty() && infos.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // id:state flag unread_count of each feed
    String feedRows() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (FeedSource f : inBackground(() -> db.feedDao().getFeeds())) {
            // The three values are joined with no separator. For example, "012" means state 0,
            // flag 1 and 2 unread entries.
            sb.append(f.id).append(':').append(f.state).append(f.flag).append(f.unreadCount).append(' ');
        }
        return sb.toString();
    }

    // The all-entries refresh stores RSS and Atom entries once, as unread, and the shown list gets them.
    @Test
    public void refreshStoresRssAndAtomEntriesOnce() throws Exception {
        feeds("/rss /atom");
        AtomicReference<PagedList<FeedEntry>> list = new AtomicReference<>();
        // Observed before any sync, so the list has to pick up rows that are inserted later.
        vm.createEntryList(app, 1, 0, false, false, null).observeForever(list::set);
        sync(0, false);
        // Each sync requests both feeds in category order. After the second sync the unread counts
        // are still 2 and 1, so the refetched items were not stored twice.
        sync(0, false);
        assertEquals("[/rss1, /atom1, /rss1, /atom1]", states.toString());
        assertEquals("1:012 2:011 ", feedRows());
        // Three entries, newest first by dateMillis: A1, then R1, then R2. Each date is stored as
        // epoch milliseconds.
        waitFor(() -> list.get() != null && list.get().size() == 3);
        StringBuilder sb = new StringBuilder();
        for (FeedEntry e : list.get()) {
            sb.append(e.title).append('|').append(e.url).append('|').append(e.excerpt).append('|')
                    .append(e.thumbUrl).append('|').append(e.dateMillis).append('|').append(e.isUnread).append(' ');
        }
        assertEquals("A1|http://h/a1|s1|http://h/a1.jpg|1704189600000|1 R1|http://h/r1|d1|http://h/r1.jpg|1704103200000|1 "
                + "R2|http://h/r2|null|null|1704016800000|1 ", sb.toString());
    }

    // A category refresh syncs only its own feeds; a failing feed is left as it was and the next one syncs.
    @Test
    public void categoryRefreshSkipsOtherCategoriesAndFailedFeeds() throws Exception {
        // /gone answers 404 and comes before /rss in category 1; /atom is in category 2.
        feeds("/gone /rss", "/atom");
        sync(1, true);
        // /atom is never requested, because its feed belongs to another category.
        assertEquals("[/gone1, /rss1]", states.toString());
        // Feed 1 keeps its initial values after the failure, feed 2 gets flag 1 and two unread
        // entries, and feed 3 is untouched.
        assertEquals("1:000 2:012 3:000 ", feedRows());
    }

    // updateFeedEntries sets state 0 and flag 1 for that feed only.
    @Test
    public void updateFeedEntriesMarksOnlyThatFeed() throws Exception {
        feeds("/rss /atom");
        // Both calls touch the database, so they run off the main thread.
        inBackground(() -> {
            app.getRepository().updateFeedsState(1, db.feedDao().getFeeds());
            vm.updateFeedEntries(2);
            return null;
        });
        // updateFeedsState leaves state 1 on feed 1, while updateFeedEntries(2) gives feed 2 state
        // 0 and flag 1.
        assertEquals("1:100 2:010 ", feedRows());
    }
}
