/*
 * Main screen that swaps one fragment at a time into the container: the entry list in feeds or
 * bookmarks mode, the YouTube tabs, or a radio player when the launching intent carries a Station
 * extra. Every switch goes through showFragment, which hides the tabs, sets the title and commits
 * at once. themeListener is registered in onCreate and recolours the toolbar and tabs whenever
 * "theme_app" changes. onToggle reaches into the current fragment's pager adapter to scroll one
 * page back to the top.
 */
package feed.reader.app.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import app.ads.UiUtils;
import app.callback.ToggleListener;
import app.core.AppPrefs;
import app.core.AppRater;
import app.ui.entrylist.CategoryFragment;
import app.ui.entrylist.EntryListFragment2;
import app.ui.entrylist.RadioPlayerFragment;
import app.ui.entrylist.ThemeDialogFragment;
import app.ui.entrylist.YoutubeTabsFragment;
import app.ui.entrylist.YoutubeVideosFragment;

import java.util.Locale;

import radio.core.model.Station;

import yinga.media.tz.R;

/**
 * The main screen: the feed list, bookmarks, YouTube or a radio station, under a toolbar in the
 * stored theme colour.
 */
public class MainActivity extends AppCompatActivity implements ToggleListener {
    public Toolbar toolbar;
    public TabLayout tabs;

    /**
     * Kept in a field so that the registered listener stays the same instance. Changes to every
     * other preference key are ignored.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener themeListener = (prefs, key) -> {
        if ("theme_app".equals(key)) {
            applyTheme();
            // The menu icons are tinted for the theme when the menu is prepared.
            invalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        tabs = findViewById(R.id.tabs);
        setSupportActionBar(toolbar);
        // This must come after the two findViewById calls, because applyTheme writes to both
        // toolbar and tabs and would throw on null.
        applyTheme();
        AppPrefs.registerListener(this, themeListener);

        // On recreation the restored fragment stays. Choosing one again here would replace the
        // page the user was on.
        if (savedInstanceState == null) {
            Station station = (Station) getIntent().getSerializableExtra("station");
            if (station != null) {
                RadioPlayerFragment fragment = new RadioPlayerFragment();
                Bundle args = new Bundle();
                // The id travels as its own int extra. When that extra is absent, -1 is passed on
                // to the fragment.
                args.putInt("stationID", getIntent().getIntExtra("stationID", -1));
                args.putSerializable("station", station);
                fragment.setArguments(args);
                showFragment(fragment, station.name);
            } else {
                showFeeds(1);
            }
        }
        // Runs on every create, including recreations.
        new AppRater(this).showRatingPrompt(false);
    }

    /**
     * type 1 opens the feed list and 2 opens bookmarks; the value goes to the fragment as
     * "position". Only 2 picks the bookmarks title, so showFeeds(5) is titled as feeds.
     */
    public void showFeeds(int type) {
        EntryListFragment2 fragment = new EntryListFragment2();
        Bundle args = new Bundle();
        args.putInt("position", type);
        fragment.setArguments(args);
        showFragment(fragment, getString(type == 2 ? R.string.nav_drawer_bookmarks : R.string.nav_drawer_feeds));
        // First start: the device language picks the default feeds, which the feed list's own
        // preference listener imports.
        if (AppPrefs.getLanguageCode(this).isEmpty()) {
            AppPrefs.prefs(this).edit().putString("feeds_language_code", Locale.getDefault().getLanguage()).apply();
        }
    }

    /**
     * commitNow attaches the fragment before this returns, so a following findFragmentById, as in
     * onToggle, already sees the new page. Each call also hides the tabs and clears the subtitle.
     */
    public void showFragment(Fragment fragment, String title) {
        tabs.setVisibility(View.GONE);
        setTitleAndSubtitle(title, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }

    public void setTitleAndSubtitle(String title, String subtitle) {
        setTitle(title);
        // getSupportActionBar is non-null only because setSupportActionBar ran in onCreate.
        getSupportActionBar().setSubtitle(subtitle);
    }

    public void applyTheme() {
        int color = UiUtils.getThemeColor(this);
        toolbar.setBackgroundColor(color);
        tabs.setBackgroundColor(color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Anything else, such as the home button, goes to the
        // superclass and returns whatever it returns.
        int id = item.getItemId();
        if (id == R.id.action_feeds) {
            showFeeds(1);
        } else if (id == R.id.action_bookmarks) {
            showFeeds(2);
        } else if (id == R.id.action_youtube) {
            showFragment(new YoutubeTabsFragment(), getString(R.string.nav_drawer_youtube));
        } else if (id == R.id.action_themes) {
            new ThemeDialogFragment().show(getSupportFragmentManager(), "themes");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A reselected tab scrolls its page's list back to the top.
     */
    @Override
    public void onToggle(int which, boolean enabled) {
        // An index outside the adapter's page list, or an adapter that is not built yet, throws.
        // Any such exception is printed and the toggle does nothing.
        try {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            Fragment page = null;
            if (current instanceof EntryListFragment2) {
                page = ((EntryListFragment2) current).adapter.fragments.get(which);
            } else if (current instanceof YoutubeTabsFragment) {
                page = ((YoutubeTabsFragment) current).pagerAdapter.fragments.get(which);
            }
            // Any other page type, or a current fragment that is neither list, is left alone. The
            // video list is null-checked because that page's view may not exist yet.
            if (page instanceof CategoryFragment) {
                ((CategoryFragment) page).scrollToTop();
            } else if (page instanceof YoutubeVideosFragment && ((YoutubeVideosFragment) page).videoList != null) {
                ((YoutubeVideosFragment) page).videoList.scrollToPosition(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
