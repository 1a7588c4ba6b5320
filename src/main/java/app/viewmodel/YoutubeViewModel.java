/*
 * Holds the stored videos of the current type and queues the background work that fills them.
 * Setting typeId swaps the database query behind videos. loadVideos sets the type and queues a
 * first-page refresh when that type has nothing stored. loadMoreVideos queues the next page only
 * when a page token is stored.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import feed.reader.app.MyApplication;
import feed.reader.app.service.YoutubeTypeSyncWorker;

import app.core.AppPrefs;
import app.core.FeedRepository;
import app.core.ThreadPools;
import app.data.model.YoutubeVideo;

import java.util.List;

/** The videos of one YouTube type and the work that refreshes them or loads more. */
public class YoutubeViewModel extends AndroidViewModel {

    public ThreadPools executors = new ThreadPools();
    public WorkManager workManager;
    public FeedRepository repository;
    public MutableLiveData<Integer> typeId = new MutableLiveData<>();
    public LiveData<List<YoutubeVideo>> videos;

    public YoutubeViewModel(@NonNull Application app) {
        super(app);
        workManager = WorkManager.getInstance(app);
        repository = ((MyApplication) app).getRepository();
        // switchMap drops the previous type's query each time typeId changes, so observers only
        // get the current type's videos.
        videos = Transformations.switchMap(typeId, id -> repository.database.feedDao().getVideos(id));
    }

    // Runs off the main thread; a type without stored videos gets its first page
    public void loadVideos(boolean isChannel, int typeId, String uniqueId) {
        // Uses postValue, not setValue, because this method runs off the main thread.
        this.typeId.postValue(typeId);
        try {
            if (repository.database.feedDao().countVideos(typeId) == 0) {
                refreshVideos(typeId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshVideos(int typeId) {
        enqueue(typeId, false);
    }

    public void loadMoreVideos(int typeId) {
        // An empty token, stored when the last page had no nextPageToken, means there is nothing
        // more to load.
        if (!AppPrefs.getPageToken(getApplication(), typeId).isEmpty()) {
            enqueue(typeId, true);
        }
    }

    // Unique work per type: a refresh replaces a pending one, a load more keeps the running one
    public void enqueue(int typeId, boolean loadMore) {
        try {
            // Type 7 gives the unique name type_video_refresh_work7 and the tag
            // tag_type_video_refresh_work7. Refresh and load more use different names, so neither
            // replaces the other.
            String name = (loadMore ? "type_load_more_work" : "type_video_refresh_work") + typeId;
            Data data = new Data.Builder().putBoolean("is_type_video", true).putInt("type_id", typeId)
                    .putBoolean("is_load_more", loadMore).build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(YoutubeTypeSyncWorker.class)
                    .setInputData(data).addTag("tag_" + name).build();
            workManager.enqueueUniqueWork(name, loadMore ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
