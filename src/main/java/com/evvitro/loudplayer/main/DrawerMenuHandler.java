/*
 * Supplies the drawer menu's item handling: the base controller gets each item first, and only the
 * full-version item is handled here, opening the help screen in its full-only mode or showing a
 * short toast when the full version is already present.
 */
package com.evvitro.loudplayer.main;

import android.content.Intent;
import android.view.Menu;
import android.widget.Toast;

import menu.MenuController;

public class DrawerMenuHandler extends MenuController {

    @Override
    public void updateMenu (Menu menu, boolean autoPlayMode){
        // nothing to do
    }

    @Override
    public boolean handleMenuItem(ThemedDrawerActivity context, int id) {
        if (super.handleMenuItem(context,id)) {
            return true;
        }
        boolean retval = false;
        switch (id) {
            case R.id.full_version: {
                if (!PlayerActivity.isFullVersion()) {
                    Intent intent = new Intent(context, HelpActivity.class);
                    intent.setAction("com.evvitro.loudplayer.main.ACTION_FULLONLY");
                    context.startActivity(intent);
                }
                else {
                    Toast.makeText(context, R.string.full_already, Toast.LENGTH_SHORT).show();
                }
                // The item counts as handled in both branches; any other id falls through and
                // returns false.
                retval = true;
                break;
            }
        }
        return retval;
    }
}
