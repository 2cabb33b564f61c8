/*
 * Hooks the player service's queue adapter to the queueList ListView once the binder is set, and
 * drops it again on disconnect. A tap on a queue row opens that position in the player. OPENED and
 * NEW_FILE statuses refresh the list, and isFullVersion always returns false.
 */
package com.evvitro.loudplayer.main;

import android.widget.ListView;

import com.evvitro.acsp.OptiPlayer;

import app.artwork.ArtworkListAdapter;
import menu.MenuController;

/**
 * The launcher activity: the cover, the player controls and the queue of the player.
 */
public class PlayerActivity extends CoverActivityBase {
    private ArtworkListAdapter queueAdapter;

    /**
     * No purchase exists in this build: never the full version
     */
    public static boolean isFullVersion() {
        return false;
    }

    public static MenuController newMenuController() {
        return new DrawerMenuHandler();
    }

    @Override
    protected void connectService() {
        ListView queueList = findViewById(R.id.queueList);
        // Nothing is wired without both the list and a bound service.
        if (queueList == null || playerBinder == null)
            return;
        // Drops any earlier adapter first, so a reconnect never leaves two adapters attached to
        // the list.
        detachQueue();
        queueAdapter = playerBinder.getService().createQueueAdapter();
        queueList.setAdapter(queueAdapter);
        queueAdapter.attach(queueList);
        queueList.setOnItemClickListener((parent, view, position, id) -> openTrack(position));
    }

    @Override
    protected void onPlayerStatus(OptiPlayer.Status status) {
        super.onPlayerStatus(status);
        // Only OPENED and NEW_FILE change the queue's content; other statuses leave the list as it
        // is.
        if (queueAdapter != null && (status.equals(OptiPlayer.Status.OPENED) || status.equals(OptiPlayer.Status.NEW_FILE)))
            queueAdapter.notifyDataChanged();
    }

    private void openTrack(int position) {
        // A tap while disconnected or without a player is ignored.
        if (playerBinder != null && playerBinder.getService().getPlayer() != null)
            playerBinder.getService().getPlayer().openFile(position);
    }

    private void detachQueue() {
        if (queueAdapter == null)
            return;
        queueAdapter.detach();
        queueAdapter = null;
        ListView queueList = findViewById(R.id.queueList);
        if (queueList != null) {
            // Clears the listener and the adapter, so the list no longer refers to the detached
            // adapter.
            queueList.setOnItemClickListener(null);
            queueList.setAdapter(null);
        }
    }

    @Override
    protected void onPlayerDisconnected() {
        super.onPlayerDisconnected();
        detachQueue();
    }

    @Override
    protected String getPublicKey() {
        return getString(R.string.license_public_key);
    }
}
