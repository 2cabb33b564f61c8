/*
 * Maps the launching intent's action to one of three string resources and shows that text in a
 * padded, scrollable TextView. Any other action, null included, shows the help text.
 */
package com.evvitro.loudplayer.main;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one text page: the help, the news or the full version's features, chosen by the intent's action.
 */
public class HelpActivity extends AppCompatActivity {

    static int getPageText(String action) {
        // Calling equals on the constant keeps a null action from throwing.
        if ("com.evvitro.loudplayer.main.NEWSONLY".equals(action))
            return R.string.news_text;
        if ("com.evvitro.loudplayer.main.ACTION_FULLONLY".equals(action))
            return R.string.full_version_text;
        return R.string.help_text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels: a density of 2.0 gives 32 px of padding.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView page = new TextView(this);
        page.setPadding(padding, padding, padding, padding);
        page.setText(getPageText(getIntent().getAction()));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }
}
