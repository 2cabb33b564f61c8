/*
 * Launches the player screen through the test host and checks that the activity binds to the
 * host's service and opens with its amplifier, equaliser and time displays in their starting
 * state.
 */
package com.evvitro.loudplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import android.view.ViewGroup;

import com.evvitro.loudplayer.host.LoudPlayerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void launchBindsThePlayerAndShowsTheClosedControls() {
        LoudPlayerHost host = new LoudPlayerHost();
        PlayerActivity activity = host.launch(null).get();

        assertNotNull(activity.playerBinder);
        // assertSame requires the binder to return the same service instance the host created, not
        // an equal copy.
        assertSame(host.service, activity.playerBinder.getService());
        // the controls show the amplifier's state, the sound settings the engine's equalizer bands
        assertTrue(activity.findViewById(R.id.buttonDisableLevel).isSelected());
        assertTrue(((ViewGroup) activity.findViewById(R.id.equalizer_controls)).getChildCount() > 0);
        // No song position has been shown yet, so both time fields still hold the placeholder.
        assertEquals("--:--", ((TextView) activity.findViewById(R.id.textPlayerPosition)).getText().toString());
        assertEquals("--:--", ((TextView) activity.findViewById(R.id.textPlayerDuration)).getText().toString());
    }
}
