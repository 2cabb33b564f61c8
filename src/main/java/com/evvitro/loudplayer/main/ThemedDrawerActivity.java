/*
 * Applies the selected theme, wires an optional navigation drawer to a shared MenuController, and
 * tracks a restrict-mode flag read from the "RstrMde" preference. setContentView creates the
 * controller and builds the drawer, so it must run before any menu item is handled; a change of
 * that preference rebuilds the drawer. A static counter tracks how many activities are between
 * onResume and onPause. Resume starts, and destroy stops, every ArtLoadListener fragment.
 */
package com.evvitro.loudplayer.main;

import app.artwork.AppLog;
import app.artwork.ArtLoadListener;
import menu.MenuController;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

public abstract class ThemedDrawerActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Incremented in onResume and decremented in onPause across all instances, so
     * hasResumedActivity reports whether any is in the foreground.
     */
    private static int resumedCount = 0;
    /**
     * Last style applied, so getTheme applies each new style only once.
     */
    private int appliedTheme = 0;
    private boolean restrictMode = false;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Static and replaced by each setContentView, so all instances share the controller created
     * most recently.
     */
    private static MenuController menuController;

    public boolean isRestrictMode() {
        return restrictMode;
    }

    private void setupNavigationDrawer() {
        NavigationView navigationView = findViewById(R.id.navigation_view);
        // Layouts without a navigation view get no drawer and no menu update.
        if (navigationView == null) {
            return;
        }
        // A null tint list shows the menu icons in their own colours.
        navigationView.setItemIconTintList(null);
        drawerLayout = findViewById(R.id.drawer);
        if (drawerLayout != null) {
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // close drawer when item is tapped
                    drawerLayout.closeDrawers();
                    return menuController.handleMenuItem(ThemedDrawerActivity.this, menuItem.getItemId());
                }
            });
            // Layouts with a drawer need an action bar, since getSupportActionBar() is used here
            // without a null check.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Guarded so rebuilding the drawer on a restrict-mode change does not add a second
            // toggle listener.
            if (drawerToggle == null) {
                drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
            }
        }

        Menu navMenu = navigationView.getMenu();
        // The controller receives the inverse flag: true when restrict mode is off.
        menuController.updateMenu(navMenu,!isRestrictMode());
    }

    public static boolean hasResumedActivity() {
        return resumedCount > 0;
    }

    protected void onRestrictModeChanged(boolean enteredRestrictMode) {
        setupNavigationDrawer();
    }

    protected boolean handleMenuItem(int itemId) {
        return menuController.handleMenuItem(this, itemId);
    }

    public void handlePlayerEvent(String event) {
        menuController.handleEvent(this,event);
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        int themeResource = BasePlayerService.getThemeResource(this);
        // A value of -1 leaves the base theme unchanged; getTheme can be called many times, and
        // comparing with appliedTheme keeps the same style from being applied again on each call.
        if (themeResource != -1 && themeResource != appliedTheme) {
            appliedTheme = themeResource;
            theme.applyStyle(themeResource, true);
        }
        return theme;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle!=null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once at creation; later changes arrive through onSharedPreferenceChanged.
        restrictMode = prefs.getBoolean("RstrMde",false);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Detach all listeners.
        detachFragments();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The drawer toggle sees the item first, then the menu controller, then the default
        // handling.
        if(drawerToggle!=null && drawerToggle.onOptionsItemSelected(item))
            return true;
        if (handleMenuItem(id)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedCount--;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(drawerToggle!=null) drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedCount++;
        // Attach all the fragments.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Resume restarts art loading in each ArtLoadListener fragment; detachFragments stops it
        // again from onDestroy.
        if (fragments != null) {
            for (Fragment f : fragments) {
                if(f instanceof ArtLoadListener) {
                    ((ArtLoadListener)f).onStart();
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the restrict-mode key is handled; every other key is ignored.
        if (AppLog.areEqual(key,"RstrMde")) {
            restrictMode = sharedPreferences.getBoolean("RstrMde",false);
            onRestrictModeChanged(restrictMode);
        }
   }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Created after the layout is set so setupNavigationDrawer can find the drawer views and
        // pass the menu to the controller.
        menuController = createMenuController();
        setupNavigationDrawer();
    }

    protected void detachFragments() {
        // Detach all the fragments.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if(f instanceof ArtLoadListener) {
                    ((ArtLoadListener)f).onStop();
                }
            }
        }
    }

    /**
     * Subclasses can override this to supply their own controller; the default comes from
     * PlayerActivity.
     */
    protected MenuController createMenuController() {
        return PlayerActivity.newMenuController();
    }
}
