/*
 * The host's part for Robolectric: on a phone the system hands a MediaController's commands to its MediaSession,
 * which runs them on its callback; Robolectric drops them. This shadow dispatches them to the session of the
 * controller's token (see ShadowLinkedMediaSession) as coming from this app: the commands the jobs use.
 */
package com.evvitro.loudplayer.host;

import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaController.TransportControls.class)
public class ShadowLinkedTransportControls {
    @RealObject private MediaController.TransportControls controls;

    private void dispatch(String method, ClassParameter<?>... args) {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        MediaSession session = ShadowLinkedMediaSession.sessions.get(controller.getSessionToken());
        if (session == null)
            return; // no such session: the command goes nowhere
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        all[0] = ClassParameter.from(RemoteUserInfo.class,
                new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, all, 1, args.length);
        ReflectionHelpers.callInstanceMethod(session, method, all);
    }

    @Implementation
    protected void setRating(Rating rating) {
        dispatch("dispatchRate", ClassParameter.from(Rating.class, rating));
    }

    @Implementation
    protected void playFromSearch(String query, Bundle extras) {
        dispatch("dispatchPlayFromSearch", ClassParameter.from(String.class, query == null ? "" : query),
                ClassParameter.from(Bundle.class, extras));
    }
}
