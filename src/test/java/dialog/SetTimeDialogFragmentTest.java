package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;
import com.evvitro.loudplayer.main.PlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import app.playback.session.AudioPlayer;

@RunWith(RobolectricTestRunner.class)
public class SetTimeDialogFragmentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static EditText findEdit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null)
                    return edit;
            }
        return null;
    }

    /** Taps the position text, types the entry in the dialog it opens and presses OK. */
    private static void enterTime(LoudPlayerHost host, PlayerActivity activity, String entry) {
        activity.findViewById(R.id.textPlayerPosition).performClick();
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(entry);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTimeTypedInMovesTheSongThereAndOtherTextIsRefused() throws IOException {
        TestMusic.library(folder.getRoot(), "Rock/Band/Album/01 One");
        LoudPlayerHost host = new LoudPlayerHost();
        PlayerActivity activity = host.launch(null).get();
        AudioPlayer player = host.service.getPlayer();
        host.advance(1000);
        assertTrue(player.isPlaying());

        enterTime(host, activity, "0:07");
        host.advance(500);
        assertEquals(7.5, player.getCurrentTime(), 0.3);
        assertTrue(player.isPlaying());

        enterTime(host, activity, "seven");
        assertEquals(activity.getString(R.string.invalid_time), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
