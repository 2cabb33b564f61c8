/*
 * The host's part for Robolectric: on a phone a MediaController reads what its MediaSession publishes through the
 * system, and the system hands the controller's commands to the session; Robolectric's session keeps nothing. This
 * shadow keeps the session, its flags, metadata and playback state by token, and ShadowLinkedMediaController answers
 * the controllers of that token with them and passes their commands to the session.
 */
package com.evvitro.loudplayer.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaSession.class)
public class ShadowLinkedMediaSession extends ShadowMediaSession {
    static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();
    static final Map<MediaSession.Token, PlaybackState> states = new HashMap<>();
    static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    static final Map<MediaSession.Token, Long> flags = new HashMap<>();
    @RealObject private MediaSession session;

    @Implementation
    protected void setFlags(int value) {
        // Only setFlags registers the session for its controllers, and the flags are kept here
        // instead of reaching the system as on a phone.
        sessions.put(session.getSessionToken(), session);
        flags.put(session.getSessionToken(), (long) value);
    }

    @Implementation
    protected void setMetadata(MediaMetadata value) {
        metadata.put(session.getSessionToken(), value);
    }

    @Implementation
    protected void setPlaybackState(PlaybackState value) {
        reflector(SessionReflector.class, session).setPlaybackState(value); // the session reads it for media buttons
        states.put(session.getSessionToken(), value);
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setPlaybackState(PlaybackState value);
    }
}
