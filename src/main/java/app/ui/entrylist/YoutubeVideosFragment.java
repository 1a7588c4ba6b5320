/*
 * Lists the videos of one YouTube type, either a channel or a playlist, identified by type_id,
 * unique_id and is_channel taken from saved state or the fragment arguments. onActivityCreated
 * queues viewModel.loadVideos on the view model's executor. After 150 ms it observes the videos
 * LiveData, which feeds the adapter, and two WorkManager tags that drive the refresh spinner and
 * the load-more bar. Swipe, the refresh item and the adapter's onLoadMore queue refresh or
 * load-more calls on the same executor. The scroll position is stored per type in
 * onSaveInstanceState and restored in onResume.
 */
package app.ui.entrylist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeIntents;

import feed.reader.app.MyApplication;
import feed.reader.app.views.RecyclerEmptyErrorView;

import app.core.AppPrefs;
import app.data.model.FeedEntry2;
import app.ui.adapter.YoutubeVideoAdapter;
import app.ads.UiUtils;
import app.viewmodel.YoutubeViewModel;

import java.util.concurrent.TimeUnit;

import yinga.media.tz.R;

public class YoutubeVideosFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        YoutubeVideoAdapter.VideoAdapterListener {

    public RecyclerEmptyErrorView videoList;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar loadMoreBar;

    public YoutubeVideoAdapter adapter;
    /**
     * Default 0 when neither saved state nor arguments set it; onPrepareOptionsMenu hides the type
     * actions for values of 0 or less.
     */
    public int typeId;
    public String uniqueId;
    /**
     * A value of 1 means channel and anything else means playlist; it defaults to 1 when the key
     * is absent.
     */
    public int isChannel;

    /**
     * Null until onActivityCreated. refreshVideos and onLoadMore do nothing before it is set.
     */
    public YoutubeViewModel viewModel;

    public YoutubeVideosFragment() {
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onPause() {
        // The pause is passed on before the delayed reset so the spinner never stays stuck on screen
        // after the fragment leaves the foreground.
        super.onPause();
        if (swipeRefresh != null) {
            swipeRefresh.postOnAnimationDelayed(() -> {
                // Checked again because the reset runs 250 ms after it is posted.
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }, 250);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the scroll position of video list.
        int pos = 0;
        try {
            // Positions are stored per type. For example, typeId 7 reads "scrolled_position7", and
            // a missing key gives 0, the top of the list.
            pos = PreferenceManager.getDefaultSharedPreferences(i()).
                    getInt("scrolled_position" +
                            typeId, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (videoList != null) {
            videoList.scrollToPosition(pos);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_youtube_videos, container, false);

        // Get the state.
        if (savedInstanceState != null) {
            // Saved state takes precedence over the arguments. Either source uses the defaults 0,
            // "" and 1 for missing keys.
            typeId = savedInstanceState.getInt("type_id", 0);
            uniqueId = savedInstanceState.getString("unique_id", "");
            isChannel = savedInstanceState.getInt("is_channel", 1);
        } else if (getArguments() != null) {
            typeId = getArguments().getInt("type_id", 0);
            uniqueId = getArguments().getString("unique_id", "");
            isChannel = getArguments().getInt("is_channel", 1);
        }

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        videoList = (RecyclerEmptyErrorView) v.findViewById(R.id.video_list);
        loadMoreBar = (ProgressBar) v.findViewById(R.id.loadMoreBar);

        ImageView emptyIcon = (ImageView) v.findViewById(R.id.empty_icon);
        if (emptyIcon != null) {
            emptyIcon.setImageResource(R.drawable.empty_video_list);
        }

        // Setup refresh listener which triggers new data loading
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(UiUtils.getRefreshColor(i(), true));
            swipeRefresh.setProgressBackgroundColorSchemeResource(UiUtils.getRefreshColor(i(),
                    false));
            swipeRefresh.setOnRefreshListener(this);
        }

        adapter = new YoutubeVideoAdapter(i(), this);
        // The adapter gets a boolean, true only when isChannel is exactly 1.
        adapter.isChannel = isChannel == 1;

        videoList.setLayoutManager(new LinearLayoutManager(i()));
        videoList.setItemAnimator(new DefaultItemAnimator());
        videoList.setAdapter(adapter);

        videoList.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onRefresh() {
        refreshVideos();
    }

    /**
     * Empties the stored page token for this type before the refresh is queued. The refresh runs
     * on the same executor that loadVideos and loadMoreVideos use.
     */
    public final void refreshVideos() {

        if (viewModel != null) {

            AppPrefs.setPageToken(i(), typeId, "");
            viewModel.executors.serialExecutor.execute(() ->
                    viewModel.refreshVideos(typeId));
        }
    }

    @Override
    public void onLoadMore() {
        if (viewModel != null) {
            viewModel.executors.serialExecutor.execute(() -> viewModel.loadMoreVideos(typeId));
        }
    }

    /**
     * Saves the type identity under the same keys that onCreateView reads, then records the scroll
     * position as an adapter index for onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("type_id", typeId);
        outState.putString("unique_id", uniqueId);
        outState.putInt("is_channel", isChannel);

        // Save the scroll position of video list;
        if (videoList != null && videoList.getLayoutManager() != null) {

            int firstVisibleItemPosition;

            LinearLayoutManager layoutManager = (LinearLayoutManager)
                    videoList.getLayoutManager();
            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, the first partly visible row is used instead.
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            }

            int channelId;

            try {
                long itemId;
                if (adapter != null && adapter.getItemCount() > 0) {
                    itemId = adapter.getItemId(firstVisibleItemPosition);
                    // The row's long item id is cast to int. With no items, or if the lookup
                    // throws, 0 is used.
                    channelId = (int) itemId;
                } else {
                    channelId = 0;
                }
            } catch (Exception e) {
                channelId = 0;
            }

            int tposition = -1;
            try {
                // Maps the id back to an index. For example, if row 4 has id 1234, the search
                // finds 4 and stores 4. If no row matches, including when the adapter is null and
                // the search throws, tposition stays -1 and nothing is stored.
                for (int position = 0; position < adapter.getItemCount(); position++) {
                    if (channelId == adapter.getItemId(position)) {
                        tposition = position;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            if (tposition >= 0) {
                AppPrefs.setScrolledPosition(i(), typeId, tposition);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_share: {
                shareLink();
                return true;
            }
            case R.id.menu_refresh: {
                refreshVideos();
                return true;
            }
            case R.id.menu_open_on_youtube: {
                openOnYoutube();
                return true;
            }
            default:
                break;
        }
        return false;
    }


    /**
     * Share the channel or playlist link via apps available on the user device.
     */
    private void shareLink() {

        // Runs on a new thread so the repository lookup happens off the main thread; only the
        // share sheet is posted back to the UI thread.
        new Thread(() -> {
            try {
                if (i() == null) {
                    return;
                }

                // The type is found by uniqueId. If the lookup yields no entry, reading its fields
                // throws, the exception is caught and printed, and no sheet is shown.
                FeedEntry2 feed = ((MyApplication) i().getApplicationContext())
                        .getRepository()
                        .getYoutubeType(uniqueId);

                String url;
                String path;

                // A value of 1 selects the channel URL and channel scheme; any other value selects
                // the playlist ones.
                if (feed.isChannel == 1) {
                    url = UiUtils.getChannelUrl(feed.uniqueId);
                    path = c(R.string.scheme_channel);
                } else {
                    url = UiUtils.getPlaylistUrl(feed.uniqueId);
                    path = c(R.string.scheme_playlist);
                }

                final Bundle bundle = UiUtils.createShareBundle(feed.title,
                        url,
                        "", feed.uniqueId,
                        path);

                // Checked again because the background lookup may finish after the fragment has
                // lost its host.
                if (i() != null) {
                    i().runOnUiThread(() -> UiUtils.showShareSheet(i(), k(), bundle));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Open the channel / playlist in the Youtube app, or on the youtube site as a fallback.
     */
    private void openOnYoutube() {

        // Nothing happens without an id.
        if (TextUtils.isEmpty(uniqueId) || i() == null) {
            return;
        }

        boolean isChannel = this.isChannel == 1;

        try {
            Intent intent;
            if (isChannel) {
                intent = YouTubeIntents.createChannelIntent(i(), uniqueId);
            } else {
                intent = YouTubeIntents.createOpenPlaylistIntent(i(), uniqueId);
            }
            // If building the intent or starting it throws, for example when no app can handle it,
            // the catch falls back to opening the matching web URL.
            startActivity(intent);
        } catch (Exception ex) {

            String url = uniqueId;
            if (isChannel) {
                url = UiUtils.getChannelUrl(url);
            } else {
                url = UiUtils.getPlaylistUrl(url);
            }

            UiUtils.openUrl(i(), url);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.menu_refresh);
        if (mi != null) {
            // The three type actions show only for typeId greater than 0, so a page created
            // without a type id has them hidden.
            mi.setVisible(typeId > 0);
        }

        mi = menu.findItem(R.id.menu_share);
        if (mi != null) {
            mi.setVisible(typeId > 0);
            UiUtils.tintMenuItem(i(), mi);
        }

        mi = menu.findItem(R.id.menu_open_on_youtube);
        if (mi != null) {
            mi.setVisible(typeId > 0);
            UiUtils.tintMenuItem(i(), mi);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(YoutubeViewModel.class);
        // The observers follow this view, so a view made again does not add a second set.
        LifecycleOwner owner = getViewLifecycleOwner();

        // Loading is queued immediately, while the observers below attach 150 ms later.
        viewModel.executors.serialExecutor.execute(() ->
                viewModel.loadVideos(isChannel == 1, typeId, uniqueId));

        new Handler().postDelayed(() -> {

            viewModel.videos.observe(owner, res -> {

                if (res == null) {
                    return;
                }

                if (adapter != null) {
                    adapter.differ.submitList(res);
                }
            });

            // The tag carries the type id; for example, typeId 7 gives
            // "tag_type_video_refresh_work7". Only the first WorkInfo in the list decides the
            // state.
            String tag = "tag_type_video_refresh_work" + typeId;
            viewModel.workManager.getWorkInfosByTagLiveData(tag).observe(owner, lstinfo -> {
                if (lstinfo == null || lstinfo.isEmpty()) {
                    return;
                }

                boolean finished = lstinfo.get(0).getState().isFinished();
                if (!finished) {
                    // The spinner is started only if it is not already showing, after a 150 ms
                    // animation delay.
                    if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                        swipeRefresh.postOnAnimationDelayed(() -> {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(true);
                            }
                        }, 150);
                    }
                } else {

                    if (swipeRefresh != null) {
                        swipeRefresh.postOnAnimationDelayed(() -> {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }, 250);
                    }

                    // Refresh finished, so reset the saved scroll position to the top.
                    AppPrefs.setScrolledPosition(i(),
                            typeId,
                            0);
                }
            });

            // Same pattern for load-more work: unfinished work shows the bottom progress bar and
            // finished work hides it.
            tag = "tag_type_load_more_work" + typeId;
            viewModel.workManager.getWorkInfosByTagLiveData(tag).observe(owner, lstinfo -> {
                if (lstinfo == null || lstinfo.isEmpty()) {
                    return;
                }

                boolean finished = lstinfo.get(0).getState().isFinished();
                if (!finished) {
                    if (loadMoreBar != null) {
                        loadMoreBar.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (loadMoreBar != null) {
                        loadMoreBar.setVisibility(View.GONE);
                    }
                }
            });

        }, TimeUnit.MILLISECONDS.toMillis(150));
    }
}
