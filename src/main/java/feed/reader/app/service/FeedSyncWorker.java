/*
 * Refreshes feeds in the background. From the input data it picks all feeds, one category's feeds
 * or a single feed. It downloads each one, parses the RSS or Atom XML with parse, and inserts only
 * entries whose link is not stored yet. Each feed is marked busy while it syncs and flagged when
 * it gains entries, and unread counts are recomputed once at the end. parse walks the pull parser
 * events, using text to read an element's content and parseDate to turn a date string into
 * milliseconds.
 */
package feed.reader.app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import feed.reader.app.MyApplication;

import app.ads.OkHttpSingleton;
import app.core.FeedRepository;
import app.core.db.AppDatabase;
import app.core.model.FeedSource;
import app.reader.core.data.entity.FeedEntry;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

/** Downloads all feeds, a category's feeds or one feed, and stores the RSS / Atom entries not held yet. */
public class FeedSyncWorker extends Worker {

    /**
     * Tried in order: RFC 822 with a numeric zone, RFC 822 with a zone name, then ISO 8601 with
     * and without milliseconds; XXX also accepts a Z zone.
     */
    public static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    public FeedSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            FeedRepository repository = ((MyApplication) getApplicationContext()).getRepository();
            AppDatabase db = repository.database;
            Data input = getInputData();
            int id = input.getInt("id", 0);
            boolean isCategory = input.getBoolean("is_category", false);
            List<FeedSource> feeds;
            // The all-entries page refreshes with id 0
            if (input.getBoolean("is_refresh_all", false) || (id == 0 && !isCategory)) {
                feeds = db.feedDao().getFeeds();
            } else if (isCategory) {
                feeds = db.feedDao().getCategoryFeeds(id);
            } else {
                FeedSource feed = repository.getFeed(id);
                // A feed id that is not found yields an empty list, so only the recount runs.
                feeds = feed == null ? Collections.emptyList() : Collections.singletonList(feed);
            }
            for (FeedSource feed : feeds) {
                List<FeedSource> one = Collections.singletonList(feed);
                // State 1 marks this one feed as syncing; it is set back to 0 afterwards, even
                // when the download or parse failed.
                repository.updateFeedsState(1, one);
                int added = 0;
                try (Response response = OkHttpSingleton.getInstance().client
                        .newCall(new Request.Builder().url(feed.url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + feed.url);
                    }
                    List<FeedEntry> entries = parse(response.body().byteStream(), feed.id);
                    Set<String> urls = new HashSet<>(db.entryDao().getUrls(feed.id));
                    List<FeedEntry> fresh = new ArrayList<>();
                    for (FeedEntry entry : entries) {
                        // The set starts with the stored links, so an entry is kept only if its
                        // link is new to this feed and not already seen earlier in this response;
                        // entries without a link are dropped.
                        if (!TextUtils.isEmpty(entry.url) && urls.add(entry.url)) {
                            fresh.add(entry);
                        }
                    }
                    if (!fresh.isEmpty()) {
                        db.entryDao().insertEntries(fresh);
                    }
                    added = fresh.size();
                } catch (Exception e) {
                    Log.w("FeedSyncWorker", "Sync of feed " + feed.id + " failed", e);
                }
                repository.updateFeedsState(0, one);
                if (added > 0) {
                    repository.updateFeedsFlag(1, one);
                }
            }
            // Done after the feed updates, which write the unread counts they loaded
            db.entryDao().recountUnread();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reports success even after an error, so WorkManager does not retry the run.
        return Result.success();
    }

    /**
     * Parses RSS 2.0 items and Atom entries by local name; the first value of a field wins.
     */
    public static List<FeedEntry> parse(InputStream in, int feedId) throws Exception {
        // A null encoding lets the parser detect the encoding from the stream, such as from the
        // XML declaration.
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        List<FeedEntry> entries = new ArrayList<>();
        FeedEntry e = null;
        // guid and content are kept outside the entry and are used only as fallbacks when the
        // entry ends.
        String guid = null, content = null;
        for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
                continue;
            }
            // The namespace prefix is cut off, so media:thumbnail becomes thumbnail; a name
            // without a colon stays whole, since indexOf gives -1 and the substring starts at 0.
            String name = p.getName().substring(p.getName().indexOf(':') + 1);
            boolean isEntry = name.equals("item") || name.equals("entry");
            if (event == XmlPullParser.END_TAG) {
                if (isEntry && e != null) {
                    // Ending an entry fills the gaps. A guid starting with http becomes the link
                    // when no link was found, content becomes the excerpt when there was no
                    // description or summary, and the date string is converted.
                    if (TextUtils.isEmpty(e.url) && guid != null && guid.startsWith("http")) {
                        e.url = guid;
                    }
                    if (e.excerpt == null) {
                        e.excerpt = content;
                    }
                    e.dateMillis = parseDate(e.date);
                    entries.add(e);
                    e = null;
                }
                continue;
            }
            if (isEntry) {
                e = new FeedEntry();
                e.feedId = feedId;
                guid = content = null;
                continue;
            }
            // Elements at channel or feed level before the first entry are skipped.
            if (e == null) {
                continue;
            }
            String url = p.getAttributeValue(null, "url");
            String type = p.getAttributeValue(null, "type");
            if (url != null && (name.equals("thumbnail") || name.equals("content") || name.equals("enclosure"))) {
                // media:content and enclosures count only when they are (or may be) images
                String kind = type != null ? type : p.getAttributeValue(null, "medium");
                // A thumbnail always counts. Content or an enclosure counts when its type or
                // medium starts with image; when it names neither, only content counts. So an
                // enclosure of type audio/mpeg is skipped, while a media:content with no type is
                // taken.
                if (e.thumbUrl == null && (name.equals("thumbnail")
                        || (kind != null ? kind.startsWith("image") : name.equals("content")))) {
                    e.thumbUrl = url;
                }
            } else if (name.equals("link") && p.getAttributeValue(null, "href") != null) {
                String rel = p.getAttributeValue(null, "rel");
                if (TextUtils.isEmpty(e.url) && (rel == null || rel.equals("alternate"))) {
                    e.url = p.getAttributeValue(null, "href");
                }
            } else {
                // Each text call consumes the element up to its end tag, so the main loop never
                // sees these end tags.
                switch (name) {
                    case "title":
                        String title = text(p);
                        e.title = e.title == null ? title : e.title;
                        break;
                    case "link":
                        String link = text(p);
                        e.url = TextUtils.isEmpty(e.url) ? link : e.url;
                        break;
                    case "guid":
                        guid = text(p);
                        break;
                    // pubDate and published always overwrite, while updated and date only fill an
                    // empty date, so a published element wins over an earlier updated one.
                    case "pubDate":
                    case "published":
                        e.date = text(p);
                        break;
                    case "updated":
                    case "date":
                        String date = text(p);
                        e.date = e.date == null ? date : e.date;
                        break;
                    case "description":
                    case "summary":
                        String summary = text(p);
                        e.excerpt = e.excerpt == null ? summary : e.excerpt;
                        break;
                    case "content":
                        content = content == null ? text(p) : content;
                        break;
                    default:
                        break;
                }
            }
        }
        return entries;
    }

    // The text of the current element, nested markup (xhtml content) left out; ends on its end tag
    public static String text(XmlPullParser p) throws Exception {
        StringBuilder sb = new StringBuilder();
        // depth counts the current element as 1. Text inside nested elements is still appended and
        // only their tags are dropped; a document that ends early stops the loop.
        for (int depth = 1; depth > 0; ) {
            int event = p.next();
            if (event == XmlPullParser.TEXT) {
                sb.append(p.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return sb.toString().trim();
    }

    // RFC 822 or ISO 8601 (fraction cut to milliseconds); anything else is taken as now
    public static long parseDate(String date) {
        if (date != null) {
            // Digits past the third of a fraction are cut, so .1234567 becomes .123, which SSS can
            // read.
            String value = date.trim().replaceFirst("(\\.\\d{3})\\d+", "$1");
            for (String format : DATE_FORMATS) {
                try {
                    // A new SimpleDateFormat is made for each attempt, since an instance keeps
                    // parse state; the first format that parses wins.
                    return new SimpleDateFormat(format, Locale.US).parse(value).getTime();
                } catch (Exception ignored) {
                }
            }
        }
        return System.currentTimeMillis();
    }
}
