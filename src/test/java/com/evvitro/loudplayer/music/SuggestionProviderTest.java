package com.evvitro.loudplayer.music;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.evvitro.loudplayer.host.TestMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The suggestions the search box shows for what was typed. */
    private static List<String> suggest(String typed) {
        // This is the query path the search framework uses; the typed text is encoded as the last
        // segment.
        Uri uri = Uri.parse("content://com.evvitro.loudplayer.music.SuggestionProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed));
        List<String> shown = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext())
                shown.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return shown;
    }

    @Test
    public void artistsAlbumsAndTitlesMatchingTwoLettersOrMoreAreSuggestedOnce() throws Exception {
        // the artist Sunny has an album Sunset Boulevard in two genres, and a song of the same name
        TestMusic.library(folder.getRoot(), "Pop/Sunny/Sunset Boulevard/01 Sunny", "Rock/Ann/Red/01 Sunrise",
                "Rock/Sunny/Sunset Boulevard/01 Moon", "Rock/Ann/Red/02 Star");

        // Matching ignores case. Sunset Boulevard shows once despite being in two genres, and the
        // song Sunny adds no second "Sunny". Artists come first, then albums, then titles.
        assertEquals(List.of("Sunny", "Sunset Boulevard", "Sunrise"), suggest("SUN"));
        assertEquals(List.of("Star"), suggest("st"));
        // A single letter suggests nothing.
        assertEquals(List.of(), suggest("s"));
    }
}
