/*
 * The host's part for Robolectric: a MediaController that reads its session's state and hands its commands to the
 * session as the system does (see ShadowLinkedMediaSession): a transport control x(package, args) reaches the
 * session's callback stub as onX(package, pid, uid, args), a media button as onMediaButtonFromController.
 */
package com.evvitro.loudplayer.host;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Swaps the controller's session binder for a proxy at construction, so every binder call goes
 * through command, which looks up the session registered under the token. A session is registered
 * only once it has called setFlags. Until then, calls go to the binder Robolectric built, as do
 * commands whose callback has no matching method.
 */
@Implements(MediaController.class)
public class ShadowLinkedMediaController extends ShadowMediaController {
    /** Controller commands whose session callback is not named on + the command. */
    private static final Map<String, String> CALLBACKS = Map.of("skipToQueueItem", "onSkipToTrack",
            "sendCommand", "onCommand", "sendCustomAction", "onCustomAction");
    @RealObject private MediaController controller;

    @Implementation
    @Override
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        ISessionController system = ReflectionHelpers.getField(controller, "mSessionBinder");
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
                (proxy, method, args) -> command(token, system, method, args)));
    }

    private static Object command(MediaSession.Token token, ISessionController system, Method method, Object[] args)
            throws Exception {
        MediaSession session = ShadowLinkedMediaSession.sessions.get(token);
        String name = method.getName();
        if (session == null)
            return method.invoke(system, args);
        if (name.equals("getFlags"))
            return ShadowLinkedMediaSession.flags.get(token);
        Object stub = ReflectionHelpers.getField(session, "mCbStub");
        if (name.equals("sendMediaButton")) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
            stub.getClass().getMethod("onMediaButtonFromController", String.class, int.class, int.class, Intent.class)
                    .invoke(stub, args[0], Process.myPid(), Process.myUid(), intent);
            return true;
        }
        String callback = CALLBACKS.getOrDefault(name, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        int count = args == null ? 0 : args.length + 2;
        for (Method m : stub.getClass().getMethods()) {
            if (args != null && m.getName().equals(callback) && m.getParameterCount() == count && args[0] instanceof String) {
                Object[] a = new Object[count];
                a[0] = args[0];
                a[1] = Process.myPid();
                a[2] = Process.myUid();
                System.arraycopy(args, 1, a, 3, args.length - 1);
                return m.invoke(stub, a);
            }
        }
        return method.invoke(system, args);
    }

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
