/*
 * Fetches YouTube videos for stored types in the background and writes them to the database.
 * Without is_type_video it syncs every type from the first page. With it, it syncs only the type
 * named by type_id, from the first page or, with is_load_more, from the stored page token.
 * syncType builds the request and turns each result item into a video row. It then replaces or
 * appends the type's videos together with the next page token.
 */
package feed.reader.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import feed.reader.app.MyApplication;

import app.ads.OkHttpSingleton;
import app.core.AppPrefs;
import app.core.db.AppDatabase;
import app.data.model.FeedEntry2;
import app.data.model.YoutubeVideo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/** Loads the videos of every YouTube type, or refreshes / loads more of one type, from the Data API v3. */
public class YoutubeTypeSyncWorker extends Worker {

    public YoutubeTypeSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            AppDatabase db = ((MyApplication) getApplicationContext()).getRepository().database;
            Data input = getInputData();
            boolean isTypeVideo = input.getBoolean("is_type_video", false);
            // Load more is honoured only for a single type; a sync of every type always starts
            // from the first page.
            boolean loadMore = isTypeVideo && input.getBoolean("is_load_more", false);
            List<FeedEntry2> types;
            if (isTypeVideo) {
                FeedEntry2 type = db.feedDao().getYoutubeTypeById(input.getInt("type_id", 0));
                types = type == null ? Collections.emptyList() : Collections.singletonList(type);
            } else {
                types = db.feedDao().getYoutubeTypes();
            }
            for (FeedEntry2 type : types) {
                try {
                    // One failing type is logged, and the rest still sync.
                    syncType(db, type, loadMore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reports success even after errors, so the work is not retried.
        return Result.success();
    }

    /**
     * Fetches the first page (replacing the type's videos) or the stored next page (appending).
     */
    public void syncType(AppDatabase db, FeedEntry2 type, boolean loadMore) throws Exception {
        Context context = getApplicationContext();
        String token = loadMore ? AppPrefs.getPageToken(context, type.id) : "";
        // No stored token means the last page was reached, so nothing is fetched.
        if (loadMore && token.isEmpty()) {
            return;
        }
        String base = AppPrefs.prefs(context).getString("youtube_api_base_url", "https://www.googleapis.com/youtube/v3/");
        String key = AppPrefs.prefs(context).getString("youtube_api_key", "");
        // Channel types use a search for the channel's videos, newest first, while other types
        // list a playlist's items. Both ask for 20 results per page, and a slash is added only
        // when the base URL lacks one.
        boolean isChannel = type.isChannel == 1;
        String url = base + (base.endsWith("/") ? "" : "/")
                + (isChannel ? "search?part=snippet&type=video&order=date&maxResults=20&channelId="
                : "playlistItems?part=snippet&maxResults=20&playlistId=")
                + URLEncoder.encode(type.uniqueId, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8")
                + (loadMore ? "&pageToken=" + URLEncoder.encode(token, "UTF-8") : "");
        JSONObject json;
        try (Response response = OkHttpSingleton.getInstance().client
                .newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for YouTube type " + type.id);
            }
            // The whole body is read inside the try block, so the response is closed once the JSON
            // is built.
            json = new JSONObject(response.body().string());
        }
        List<YoutubeVideo> videos = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject snippet = item.optJSONObject("snippet");
            // Search results carry the video id under id, and playlist items carry it under
            // snippet.resourceId; items without a videoId are skipped.
            JSONObject id = isChannel ? item.optJSONObject("id") : snippet == null ? null : snippet.optJSONObject("resourceId");
            if (snippet == null || id == null || id.optString("videoId").isEmpty()) {
                continue;
            }
            YoutubeVideo video = new YoutubeVideo();
            video.typeId = type.id;
            video.videoId = id.optString("videoId");
            video.title = snippet.optString("title");
            video.date = snippet.optString("publishedAt");
            JSONObject thumbs = snippet.optJSONObject("thumbnails");
            // The medium thumbnail is preferred, then the default one; when there is neither, the
            // URL is empty.
            JSONObject thumb = thumbs == null ? null : thumbs.has("medium") ? thumbs.optJSONObject("medium") : thumbs.optJSONObject("default");
            video.thumbUrl = thumb == null ? "" : thumb.optString("url");
            videos.add(video);
        }
        // One transaction, so the list never shows the type empty while it is replaced; the next page
        // token is stored before it ends, as the list asks for that page as soon as it shows the videos
        db.runInTransaction(() -> {
            if (!loadMore) {
                db.feedDao().deleteVideos(type.id);
            }
            db.feedDao().insertVideos(videos);
            // A missing nextPageToken stores an empty token, which stops further load-more
            // requests.
            AppPrefs.setPageToken(context, type.id, json.optString("nextPageToken", ""));
        });
    }
}
