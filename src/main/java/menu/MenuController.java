package menu;

import android.view.Menu;

import com.evvitro.loudplayer.main.ThemedDrawerActivity;

/**
 * Fills the navigation drawer's menu and handles its items and the player events shown there.
 */
public abstract class MenuController {

    public abstract void updateMenu(Menu menu, boolean autoPlayMode);

    public boolean handleMenuItem(ThemedDrawerActivity context, int id) {
        // False tells the caller the item was not handled here.
        return false;
    }

    public void handleEvent(ThemedDrawerActivity context, String event) {
        // no menu item follows player events by default
    }
}
