/*
 * Shows one radio station's name and cover, lets the user share it, and starts or stops its
 * playback while keeping a play/stop state in step with default shared preferences. onCreate reads
 * the station id and Station from the arguments and reads the current id, last id and playing flag
 * from preferences. onCreateView builds the view, wires the share and play buttons, and registers
 * a local receiver for playback-stopped broadcasts, which onDestroyView removes. A play click
 * flips isPlaying, rotates the button, calls the playback service and saves the state; when the
 * rotation ends, the button icon and menu tint are redrawn. The station counts as on air only when
 * isPlaying holds and stationId equals currentStationId.
 */
package app.ui.entrylist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ads.UiUtils;
import app.core.AppPrefs;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Picasso;

import org.y20k.transistor.RadioPlayerService;

import radio.core.model.Station;

import yinga.media.tz.R;

public class RadioPlayerFragment extends BaseFragment {

    /**
     * Loaded from preferences in onCreate (default -1) and rewritten by savePlaybackState whenever
     * the play state changes.
     */
    public int currentStationId;
    public int lastStationId;
    /**
     * -1 means no id came in the arguments; onCreate then replaces it with currentStationId.
     */
    public int stationId = -1;
    public Station station;
    public RadioPlayerService playbackService;

    public ImageButton playButton;
    /**
     * Read by updatePlayButton, onPrepareOptionsMenu and animateButton, and mirrored by the
     * "playback" preference.
     */
    public boolean isPlaying;
    public AdView adManager;
    public BroadcastReceiver playbackStoppedReceiver;

    @Override
    public void onPause() {
        if (adManager != null) { adManager.pause(); }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) { adManager.resume(); }
        // The receiver stays registered while the fragment is paused, so isPlaying may have
        // changed; redrawing here brings the icon into line.
        updatePlayButton();
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run, so the menu tint and this icon use the
     * same on-air test. Example: isPlaying true, stationId 5, currentStationId 7 shows the play
     * arrow, because a different station is playing.
     */
    public final void updatePlayButton() {
        if (i() != null) {
            i().invalidateOptionsMenu();
        }

        if (isPlaying && stationId == currentStationId) {
            playButton.setImageResource(R.drawable.ic_stop_white_36dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        playbackService = new RadioPlayerService();
        //layout
        View rootView = layoutInflater.inflate(R.layout.fragment_radio_player, viewGroup, false);
        TextView nameTextView = rootView.findViewById(R.id.station_name);
        ImageView coverImageView = rootView.findViewById(R.id.station_icon);

        try {
            //load image
            RequestCreator request = Picasso.get().load(station.imageUrl);
            request.placeholder(R.drawable.radio_tower);
            request.error(R.drawable.radio_tower);
            request.fit();
            request.centerCrop();
            request.into(coverImageView, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //show name
        nameTextView.setText(station.name);

        //share button
        ImageButton shareButton = rootView.findViewById(R.id.player_share_button);
        // Builds the share text from the station name and passes it with the slogan, image URL,
        // stream URL and scheme string to the share sheet; failures are only printed.
        shareButton.setOnClickListener(v -> {
            try {
                String slogan = station.slogan;
                String streamUrl = station.streamUrl;
                String htmlMsg = q().getString(R.string.radio_listen_to, station.name);
                Bundle moreResources = UiUtils.createShareBundle(htmlMsg, slogan, station.imageUrl, streamUrl, c(R.string.scheme_radio));
                UiUtils.showShareSheet(i(), k(), moreResources);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //play button
        playButton = rootView.findViewById(R.id.player_playback_button);
        // Stops only when this fragment's station is the one playing; otherwise it plays
        // stationId. isPlaying is set before animateButton so the rotation direction matches the
        // new state, and savePlaybackState runs last so currentStationId becomes stationId.
        playButton.setOnClickListener(v -> {
            // play button pressed
            if (isPlaying && stationId == currentStationId) {
                // stop playback
                isPlaying = false;
                animateButton(i());
                playbackService.startActionStop(i());
            } else {
                // start playback
                isPlaying = true;
                animateButton(i());
                playbackService.startActionPlay(i(), stationId, station);
            }
            savePlaybackState(i());
        });

        // set up broadcast receiver
        playbackStoppedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isPlaying = false;
                animateButton(context);
                savePlaybackState(context);
            }
        };
        // This action string has to match the one the playback service broadcasts, or the button
        // never resets.
        IntentFilter filter = new IntentFilter("org.y20k.transistor.action.PLAYBACK_STOPPED");
        if (i() != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(i()).registerReceiver(playbackStoppedReceiver, filter);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The receiver registered with the view goes with it.
        if (i() != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(i()).unregisterReceiver(playbackStoppedReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        //get station
        if (getArguments() != null) {
            if (getArguments().containsKey("stationID")) {
                // The key is checked first, so an absent argument leaves stationId at -1 and the
                // fallback below applies.
                stationId = getArguments().getInt("stationID", -1);
            }
            if (getArguments().containsKey("station")) {
                station = (Station) getArguments().getSerializable("station");
            }

        }

        //get data from shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(i());
        currentStationId = sharedPreferences.getInt("stationIDCurrent", -1);
        lastStationId = sharedPreferences.getInt("stationIDLast", -1);
        isPlaying = sharedPreferences.getBoolean("playback", false);

        //fall back to the current station when no station id was passed
        if (stationId == -1) {
            // Example: no id passed and a stored current id of 3 gives stationId 3, so the button
            // shows stop when playback was saved as on.
            stationId = currentStationId;
        }
    }

    @Override
    public void onDestroy() {
        if (adManager != null) { adManager.destroy(); }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            if (i() != null) {
                // A new AdView is made for each view and set up against the root view; its pause,
                // resume and destroy calls follow the fragment lifecycle.
                adManager = new AdView(i());
                AppPrefs.setupAdView(i(), view, adManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_radio_player, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Returns early when there is no activity or the layout lacks the on-air item.
        MenuItem item = menu.findItem(R.id.menu_onair_offair);

        //check item and context
        if (i() == null || item == null) {
            return;
        }

        try {
            androidx.fragment.app.FragmentActivity activity = i();
            int offAirColor = androidx.core.content.ContextCompat.getColor(activity, R.color.grey_400);
            int onAirColor = androidx.core.content.ContextCompat.getColor(activity, R.color.green_400);
            boolean onAir = isPlaying && stationId == currentStationId;
            // The icon is wrapped so it can take a tint: green when on air, grey otherwise.
            Drawable icon = DrawableCompat.wrap(item.getIcon());
            icon.setTint(onAir ? onAirColor : offAirColor);
            item.setIcon(icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A slow clockwise spin when playing and a fast counterclockwise one when stopping; the icon
     * swap waits for onAnimationEnd.
     */
    public final void animateButton(Context context) {
        Animation rotateAnimation;
        if (isPlaying) {
            rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_clockwise_slow);
        } else {
            rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_counterclockwise_fast);
        }
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                updatePlayButton();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        playButton.startAnimation(rotateAnimation);
    }

    /**
     * Playing: last takes the old current and current becomes stationId. Stopped: only last takes
     * current. Example: current 4, play 9 gives last 4, current 9; a later stop gives last 9,
     * current 9, playback false. apply writes asynchronously.
     */
    public final void savePlaybackState(Context context) {
        if (isPlaying) {
            lastStationId = currentStationId;
            currentStationId = stationId;
        } else {
            lastStationId = currentStationId;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("stationIDCurrent", currentStationId);
        editor.putInt("stationIDLast", lastStationId);
        editor.putBoolean("playback", isPlaying);
        // These keys are the ones read back in onCreate, so names must match on both sides.
        editor.apply();
    }
}
