/*
 * Shows a dialog with one text field. On OK the text is parsed as m:ss, and a valid time is sent
 * in seconds to PlayerService through startService. Invalid text only shows a toast, and Cancel
 * does nothing.
 */
package dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.main.PlayerService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks for a playback position (m:ss) and sends it to the player service.
 */
public class SetTimeDialogFragment extends DialogFragment {
    /**
     * Minutes may have any number of digits, and seconds must run from 00 to 59; whitespace around
     * the time is allowed, so "1:5" and "1:60" fail.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("\\s*(\\d+):([0-5]\\d)\\s*");

    /**
     * Parse a position written as m:ss
     * @return the position in seconds, or -1 if the text is not a time
     */
    public static double parseTime(String text) {
        Matcher m = TIME_PATTERN.matcher(text);
        // matches() needs the whole text to fit the pattern, not just a part of it.
        if (!m.matches())
            return -1;
        // For example, " 3:07 " gives 3 * 60 + 7 = 187.0 seconds.
        return Integer.parseInt(m.group(1)) * 60.0 + Integer.parseInt(m.group(2));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText timeEdit = new EditText(getActivity());
        timeEdit.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        timeEdit.setHint("m:ss");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.set_time)
                .setView(timeEdit)
                .setPositiveButton(android.R.string.ok, (d, which) -> sendTime(timeEdit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void sendTime(String text) {
        FragmentActivity activity = getActivity();
        // The fragment may already be detached from its activity when OK is pressed.
        if (activity == null)
            return;
        double time = parseTime(text);
        // parseTime returns -1 for bad text, and no valid time is negative.
        if (time < 0) {
            Toast.makeText(activity, R.string.invalid_time, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, PlayerService.class);
        intent.setAction("com.evvitro.loudplayer.music.ACTION_SET_TIME");
        // The extra holds a double, in seconds.
        intent.putExtra("com.evvitro.loudplayer.music.MUSIC_TIME", time);
        activity.startService(intent);
    }
}
