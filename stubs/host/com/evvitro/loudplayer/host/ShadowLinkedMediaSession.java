/*
 * The host's part for Robolectric: on a phone a MediaController reads what its MediaSession publishes through the
 * system; Robolectric's session keeps nothing. This shadow keeps the session's metadata and playback state by token,
 * and ShadowLinkedMediaController answers the controllers of that token with them; it also keeps the sessions by token,
 * so that ShadowLinkedTransportControls hands a controller's commands to its session as the system does.
 */
package com.evvitro.loudplayer.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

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
    @RealObject private MediaSession session;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        sessions.put(session.getSessionToken(), session);
        reflector(SessionReflector.class, session).setCallback(callback, handler);
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    @Implementation
    protected void setMetadata(MediaMetadata value) {
        metadata.put(session.getSessionToken(), value);
    }

    @Implementation
    protected void setPlaybackState(PlaybackState value) {
        states.put(session.getSessionToken(), value);
    }
}
