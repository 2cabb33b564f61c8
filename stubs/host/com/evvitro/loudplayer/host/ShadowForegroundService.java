/*
 * The host's part for Robolectric: on a phone the ActivityManager lists a service that went to the foreground
 * among the running services (getRunningServices, foreground=true) until it leaves the foreground or stops.
 * Robolectric's service shadow only records startForeground; this one also keeps the ActivityManager's list.
 */
package com.evvitro.loudplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {
    @RealObject private Service service;

    @Implementation
    protected void startForeground(int id, Notification notification) throws Exception {
        super.startForeground(id, notification);
        setRunning(true, true);
    }

    @Implementation
    protected void stopForeground(boolean removeNotification) {
        super.stopForeground(removeNotification);
        setRunning(true, false);
    }

    @Implementation
    protected void stopForeground(int flags) {
        super.stopForeground(flags);
        setRunning(true, false);
    }

    /**
     * Only stopSelf() takes the service off the list here; stopSelf(int) and stopService leave it
     * listed, unlike on a phone.
     */
    @Implementation
    protected void stopSelf() {
        super.stopSelf();
        setRunning(false, false);
    }

    /** Lists this service as running (in the foreground or not), or takes it off the list. */
    private void setRunning(boolean running, boolean foreground) {
        ActivityManager manager = (ActivityManager) service.getSystemService(Service.ACTIVITY_SERVICE);
        ComponentName component = new ComponentName(service, service.getClass());
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>(manager.getRunningServices(Integer.MAX_VALUE));
        services.removeIf(info -> component.equals(info.service));
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = component;
            info.pid = Process.myPid();
            info.started = true;
            info.foreground = foreground;
            services.add(info);
        }
        shadowOf(manager).setServices(services);
    }
}
