/*
 * Callbacks through which an activity hands a fragment the player binder or takes it away.
 */
package com.evvitro.loudplayer.main;

public interface PlayerAttachable {
    void detachPlayer();
    void attachPlayer(BasePlayerService.LocalBinder inPlayerBinder);
}
