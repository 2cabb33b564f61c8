/*
 * The start: runs LoudPlayer in Robolectric on a folder of music and prints what its screen shows.
 *   mvn -q test -Dtest=LoudPlayerStart -Dmusic=<dir>     (<dir>/<genre>/<artist>/<album>/<NN title>.wav)
 * The MediaStore stand-in is built from the folder, PlayerActivity is launched as from the launcher (the
 * service autostarts and shuffles the library), and the screen is printed at a few moments as the song plays.
 */
package com.evvitro.loudplayer.host;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.main.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoudPlayerStart {

    @Test
    public void run() {
        String music = System.getProperty("music");
        if (music == null || !new File(music).isDirectory()) {
            throw new IllegalArgumentException("Give a folder of music: -Dmusic=<dir>");
        }
        MediaStoreProvider.install(new File(music));
        LoudPlayerHost host = new LoudPlayerHost();
        try (Cursor tracks = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            if (tracks == null || tracks.getCount() == 0) {
                System.out.println("No audio file under " + music + ": LoudPlayer starts on an empty library.");
            }
        }
        PlayerActivity activity = host.launch(null).get();
        for (int second = 0; second <= 6; second += 3) {
            host.advance(second == 0 ? 0 : 3000);
            print(activity, second);
        }
    }

    private static void print(PlayerActivity activity, int second) {
        System.out.println("--- LoudPlayer, " + second + " s after the start ---");
        System.out.println("position " + text(activity.findViewById(R.id.textPlayerPosition))
                + " / " + text(activity.findViewById(R.id.textPlayerDuration))
                + (activity.findViewById(R.id.buttonPlayMusic).isSelected() ? ", playing" : ", not playing"));
        ListView queue = activity.findViewById(R.id.queueList);
        ListAdapter rows = queue.getAdapter();
        int count = rows == null ? 0 : rows.getCount();
        System.out.println("queue: " + count + " tracks");
        for (int i = 0; i < count; i++) {
            View row = rows.getView(i, null, queue);
            boolean current = row.findViewById(R.id.currentTrack).getVisibility() == View.VISIBLE;
            System.out.println((current ? " > " : "   ") + text(row.findViewById(R.id.trackTitle)) + " | "
                    + text(row.findViewById(R.id.trackArtist)) + " | " + text(row.findViewById(R.id.trackAlbum)));
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
