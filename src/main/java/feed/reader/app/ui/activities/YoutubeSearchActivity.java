/*
 * Search screen that turns typed text into a YouTube results URL. Both the button and the
 * keyboard's editor action call search, which trims the text, URL-encodes it and hands the URL to
 * UiUtils.openUrl.
 */
package feed.reader.app.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.UiUtils;

import yinga.media.tz.R;

/**
 * A search box whose query opens YouTube's search results.
 */
public class YoutubeSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        EditText query = findViewById(R.id.search_query);
        findViewById(R.id.search_button).setOnClickListener(v -> search(query.getText().toString()));
        // Returning true consumes every editor action, so the keyboard's action key searches
        // instead of doing its default.
        query.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
    }

    public void search(String query) {
        // Empty or whitespace-only text opens nothing. For example, "  mvua " becomes
        // search_query=mvua, and spaces inside the query are encoded.
        if (!TextUtils.isEmpty(query.trim())) {
            UiUtils.openUrl(this, "https://www.youtube.com/results?search_query=" + Uri.encode(query.trim()));
        }
    }
}
