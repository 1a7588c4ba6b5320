/*
 * Shows one stored entry as a full page. The entry id comes from the arguments, and a background
 * thread reads the entry from the database. showEntry then fills the title, date, HTML excerpt and
 * link on the main thread, in the font size taken from preferences.
 */
package app.ui.entrylist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import feed.reader.app.MyApplication;

import app.core.AppPrefs;
import app.reader.core.data.entity.FeedEntry;

import yinga.media.tz.R;

/**
 * One page of the entry pager: the entry of its entry_id, in the chosen font size.
 */
public class EntryDetailFragment extends BaseFragment {
    public int entryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_entry_detail, container, false);
        if (getArguments() != null) {
            entryId = getArguments().getInt("entry_id");
        }
        MyApplication app = (MyApplication) i().getApplicationContext();
        // The entry is read off the main thread and shown once it is there.
        new Thread(() -> {
            try {
                FeedEntry entry = app.getRepository().database.entryDao().getEntry(entryId);
                if (entry != null) {
                    // post hands the view work back to the main thread; when no entry is found,
                    // the page stays as inflated.
                    v.post(() -> showEntry(v, entry));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return v;
    }

    public void showEntry(View v, FeedEntry entry) {
        float fontSize = 16;
        try {
            // A stored value that does not parse as a number leaves the size at 16.
            fontSize = Float.parseFloat(AppPrefs.prefs(v.getContext()).getString("entry_detail_font_size", "16"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView title = v.findViewById(R.id.title);
        title.setText(entry.title);
        // The title is 4 larger than the body, so a setting of 16 gives a 20 sp title.
        title.setTextSize(fontSize + 4);
        ((TextView) v.findViewById(R.id.date)).setText(entry.date);
        TextView excerpt = v.findViewById(R.id.excerpt);
        // Unlike the list row, the styled HTML is kept here rather than flattened to plain text.
        excerpt.setText(HtmlCompat.fromHtml(entry.excerpt == null ? "" : entry.excerpt, HtmlCompat.FROM_HTML_MODE_COMPACT));
        excerpt.setTextSize(fontSize);
        ((TextView) v.findViewById(R.id.link)).setText(entry.url);
    }
}
