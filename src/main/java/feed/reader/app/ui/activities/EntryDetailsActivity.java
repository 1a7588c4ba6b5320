/*
 * Hosts the entry pager. onCreate inflates the layout, installs the toolbar as the action bar in
 * the theme colour, and adds an EntryPagerFragment to the container only on a fresh start.
 */
package feed.reader.app.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ads.UiUtils;
import app.ui.entrylist.EntryPagerFragment;

import yinga.media.tz.R;

/**
 * Pages through the entries of the list that was tapped; the toolbar shows "n/size".
 */
public class EntryDetailsActivity extends AppCompatActivity {
    /**
     * Public so that other code can read and set the "n/size" title directly, as EntryPagerTest
     * does through toolbar.getTitle().
     */
    public Toolbar toolbar;
    public String pageTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_details);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(UiUtils.getThemeColor(this));
        // After recreation the fragment manager restores the pager by itself, so adding one here
        // would put a second pager in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new EntryPagerFragment()).commit();
        }
    }
}
