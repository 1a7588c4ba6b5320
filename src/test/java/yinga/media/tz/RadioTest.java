/*
 * Tests the radio player page that MainActivity shows when it is launched with a Station extra.
 * open() starts the activity for a station id, and click() presses a view and then runs the
 * looper. Other helpers read back the playback button's drawable resource, the tint of the on-air
 * menu icon, and the stored "stationIDCurrent", "stationIDLast" and "playback" preferences. STREAM
 * is a local address that the service cannot play, which serviceStopBroadcastResetsButton relies
 * on.
 */
package yinga.media.tz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.y20k.transistor.RadioPlayerService;

import app.ui.entrylist.RadioPlayerFragment;
import feed.reader.app.ui.activities.MainActivity;
import radio.core.model.Station;

public class RadioTest extends AppTestCase {
    static final String STREAM = "http://127.0.0.1:9/live";
    MainActivity a;

    SharedPreferences p() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Each call builds a new activity and replaces a.
     */
    void open(int id) {
        Station s = new Station();
        s.name = "Radio One";
        s.slogan = "Hits";
        s.streamUrl = STREAM;
        a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("station", s).putExtra("stationID", id)).setup().get();
        idle();
    }

    // Lets the button's rotation end and the menu rebuild.
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    int button() {
        // Robolectric's drawable shadow reports the resource id the drawable was loaded from,
        // which is compared with the play and stop icons.
        return shadowOf(((ImageButton) a.findViewById(R.id.player_playback_button)).getDrawable()).getCreatedFromResId();
    }

    int onAir() {
        // Reads the private fields mBitmapState and mTint by reflection, so the icon's drawable
        // must have them. The default tint colour is what gets compared with green_400 or
        // grey_400.
        Object state = ReflectionHelpers.getField(a.toolbar.getMenu().findItem(R.id.menu_onair_offair).getIcon(), "mBitmapState");
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }

    String stored() {
        // Formatted as "current,last,playback", for example "7,3,true".
        return p().getInt("stationIDCurrent", 0) + "," + p().getInt("stationIDLast", 0) + "," + p().getBoolean("playback", false);
    }

    // Play then stop: service intents, stored ids and flag, button, on-air tint; banner, share.
    @Test
    public void playThenStopStoresStateAndSwapsButton() {
        // commit writes synchronously, so current id 3 is stored before the page reads it.
        p().edit().putInt("stationIDCurrent", 3).commit();
        open(7);
        assertEquals("Radio One", ((TextView) a.findViewById(R.id.station_name)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_container).getVisibility());
        click(R.id.player_playback_button);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioPlayerService.ACTION_PLAY, play.getAction());
        assertEquals(STREAM, ((Station) play.getSerializableExtra("station")).streamUrl);
        // Playing makes 7 current and moves the previous current id 3 into last.
        assertEquals("7,3,true", stored());
        assertEquals(R.drawable.ic_stop_white_36dp, button());
        assertEquals(a.getColor(R.color.green_400), onAir());
        click(R.id.player_playback_button);
        assertEquals(RadioPlayerService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals("7,7,false", stored());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, button());
        assertEquals(a.getColor(R.color.grey_400), onAir());
        click(R.id.player_share_button);
        // The share goes through a chooser, so the shared text sits in the intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen to Radio One\nHits\n" + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The service cannot play the stream: its PLAYBACK_STOPPED broadcast turns the button back to play.
    @Test
    public void serviceStopBroadcastResetsButton() {
        open(7);
        click(R.id.player_playback_button);
        assertEquals(R.drawable.ic_stop_white_36dp, button());
        // Delivers the play intent to a real service instance. The service fails on STREAM and
        // broadcasts PLAYBACK_STOPPED.
        Robolectric.buildService(RadioPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        assertEquals(R.drawable.ic_play_arrow_white_36dp, button());
        assertEquals("7,7,false", stored());
        // A page that is gone no longer hears the broadcast.
        RadioPlayerFragment gone = (RadioPlayerFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        click(R.id.player_playback_button);
        Intent play = shadowOf(app).getNextStartedService();
        // showFeeds swaps the page out at once, so the page is gone before the service sends its
        // broadcast.
        a.showFeeds(1);
        Robolectric.buildService(RadioPlayerService.class, play).create().startCommand(0, 1);
        idle();
        // isPlaying is still true, so the removed page ignored the stop.
        assertTrue(gone.isPlaying);
    }

    // Another station playing: this one shows play, off air; play makes it current. No id: the current one.
    @Test
    public void otherStationPlayingShowsPlay() {
        // Station 3 is marked as current and playing before station 8 opens.
        p().edit().putInt("stationIDCurrent", 3).putBoolean("playback", true).commit();
        open(8);
        assertEquals(R.drawable.ic_play_arrow_white_36dp, button());
        assertEquals(a.getColor(R.color.grey_400), onAir());
        click(R.id.player_playback_button);
        // Playing makes 8 current and leaves 3 as last.
        assertEquals("8,3,true", stored());
        // -1 is also the value MainActivity passes on when the id extra is missing.
        open(-1);
        assertEquals(R.drawable.ic_stop_white_36dp, button());
        // This fragment gets no "stationID" argument at all, whereas MainActivity always supplies
        // one.
        RadioPlayerFragment noId = new RadioPlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable("station", a.getIntent().getSerializableExtra("station"));
        noId.setArguments(args);
        a.showFragment(noId, "Radio One");
        idle();
        assertEquals(R.drawable.ic_stop_white_36dp, button());
    }
}
