/* The host's part for Robolectric: a MediaController that reads its session's state (see ShadowLinkedMediaSession). */
package com.evvitro.loudplayer.host;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

@Implements(MediaController.class)
public class ShadowLinkedMediaController extends ShadowMediaController {
    @RealObject private MediaController controller;

    @Implementation
    @Override
    protected MediaMetadata getMetadata() {
        return ShadowLinkedMediaSession.metadata.get(controller.getSessionToken());
    }

    @Implementation
    @Override
    protected PlaybackState getPlaybackState() {
        return ShadowLinkedMediaSession.states.get(controller.getSessionToken());
    }
}
