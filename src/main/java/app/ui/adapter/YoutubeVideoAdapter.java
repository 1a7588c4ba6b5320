/*
 * Binds a list of YoutubeVideo rows to list_item_video cells and asks its listener for more when
 * the last cell is bound. Callers hand new lists to the public differ, which compares them off the
 * main thread and then dispatches the changes to this adapter. Every count, id and bind reads the
 * differ's current list. A tap opens the video through openVideo, which picks the app or the
 * browser from the stored player mode.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.ads.UiUtils;
import app.core.AppPrefs;
import app.data.model.YoutubeVideo;

import yinga.media.tz.R;

/** Lists a YouTube type's videos; a tap plays one in the YouTube app or the browser. */
public class YoutubeVideoAdapter extends RecyclerView.Adapter<YoutubeVideoAdapter.VideoHolder> {

    public interface VideoAdapterListener {
        void onLoadMore();
    }

    public Context context;
    public VideoAdapterListener listener;
    public boolean isChannel;
    public AsyncListDiffer<YoutubeVideo> differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<YoutubeVideo>() {
        @Override
        public boolean areItemsTheSame(@NonNull YoutubeVideo a, @NonNull YoutubeVideo b) {
            return a.id == b.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull YoutubeVideo a, @NonNull YoutubeVideo b) {
            // Only videoId and title are compared, so a change to the date or thumbnail alone does
            // not rebind the cell.
            return TextUtils.equals(a.videoId, b.videoId) && TextUtils.equals(a.title, b.title);
        }
    });

    public YoutubeVideoAdapter(Context context, VideoAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // Item ids are the video row ids. RecyclerView refuses this call once the adapter has
        // observers, so the call belongs in the constructor.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public long getItemId(int position) {
        return differ.getCurrentList().get(position).id;
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
        YoutubeVideo video = differ.getCurrentList().get(position);
        holder.title.setText(video.title);
        holder.date.setText(video.date);
        // Clears the recycled cell's previous thumbnail before Picasso loads the new one.
        holder.thumbnail.setImageDrawable(null);
        if (!TextUtils.isEmpty(video.thumbUrl)) {
            try {
                Picasso.get().load(video.thumbUrl).fit().centerCrop().into(holder.thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holder.itemView.setOnClickListener(v -> openVideo(video.videoId));
        // Fires each time the last cell is bound, for example position 19 of 20, so the listener
        // may be called repeatedly and must ignore loads already under way.
        if (position == getItemCount() - 1 && listener != null) {
            listener.onLoadMore();
        }
    }

    // Player mode "0" tries the YouTube app, the browser is used for "1" or when that fails
    public void openVideo(String videoId) {
        if ("0".equals(AppPrefs.getYoutubePlayerMode(context))) {
            try {
                // startActivity throws ActivityNotFoundException when no app handles vnd.youtube
                // URIs, and the catch leaves the video to the browser line.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                // Returning here keeps a successful app launch from also opening the browser.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // openUrl catches and logs its own failures, so a tap with no browser available shows
        // nothing.
        UiUtils.openUrl(context, "https://www.youtube.com/watch?v=" + videoId);
    }

    public static class VideoHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView title;
        public TextView date;

        public VideoHolder(View view) {
            super(view);
            // Looks up the cell's views once so that each bind reuses them.
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
        }
    }
}
