/*
 * Starts MainActivity under Robolectric with native graphics and checks the feed list it lands on.
 * It expects English stored as the feed language, three category pages whose first is a
 * CategoryFragment titled World, visible tabs with Technology third, and screen texts that include
 * Feeds and Africa. The screen is drawn to target/screen.png and its texts are printed before the
 * text checks, so a failure in those checks still leaves both behind.
 */
package yinga.media.tz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.ui.entrylist.CategoryFragment;
import app.ui.entrylist.EntryListFragment2;
import feed.reader.app.ui.activities.MainActivity;

/**
 * Starts the app as a person would: MainActivity opens on the feed list, whose first start imports
 * the device language's default feeds. Prints what the screen shows and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void startShowsFeedListWithCategoryTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EntryListFragment2 list = (EntryListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The adapter fills some time after setup returns, so the checks below wait until it holds
        // all three pages.
        waitFor(() -> list.adapter.getCount() == 3);

        assertEquals("en", app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getString("feeds_language_code", ""));
        assertEquals("World", list.adapter.getPageTitle(0));
        assertTrue(list.adapter.getItem(0) instanceof CategoryFragment);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Technology", tabs.getTabAt(2).getText());

        render(activity, "target/screen.png");
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + texts);
        assertTrue(texts.contains("Feeds"));
        assertTrue(texts.contains("Africa"));
    }
}
