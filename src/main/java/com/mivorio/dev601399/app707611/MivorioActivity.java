/*
 * Gives every screen the same start-up sequence. The subclass sets its layout and the toolbar is
 * hidden or kept; once creation is done the toolbar may be coloured, and the subclass is handed
 * that colour. The up button either finishes a detail screen or uses ParentResolver to restart the
 * nearest declared parent screen with CLEAR_TOP. Each resume logs the screen's type and title, and
 * receivers are registered as not exported on newer platforms.
 */
package com.mivorio.dev601399.app707611;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: its content view, the toolbar (the action bar) with its title and
 * colour, the way up to a parent screen, and the screen's name for analytics.
 */
public abstract class MivorioActivity extends Activity {
    private static final String TAG = "MivorioActivity";

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen wants the toolbar in the theme's primary colour. That colour is then
     * handed to onToolbarSwatchReady as the swatch.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Class names of the screens that lead to this one, nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen goes up by closing itself, back to the screen that opened it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Called once the toolbar's colour is known: swatch is that colour, or -1 when the toolbar
     * keeps the theme's; textColor is the colour for text on it, or -1 to take it from the theme.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set first. When the window has no action bar, getActionBar
        // gives null and the hide step is skipped.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 tells onToolbarSwatchReady that no colour was applied, either because the window has
        // no action bar or because the screen keeps the theme's colour.
        int swatch = -1;
        ActionBar actionBar = getActionBar();
        if (actionBar != null && getHandleCustomWindowColor()) {
            // Reads the theme's colorPrimary attribute through ThemeUtils.getAttrColor and paints
            // the action bar with it.
            swatch = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            actionBar.setBackgroundDrawable(new ColorDrawable(swatch));
        }
        // onPostCreate runs after onCreate has finished, so the subclass's views exist by now.
        // textColor is always -1 from here.
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is logged on every resume, including each return to the screen from another one.
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    /**
     * The screens' receivers hear this app's own broadcasts alone. Apps targeting API 34 and
     * higher must say so for non-system broadcasts, as AudioCacheService does.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The overload that takes the export flag exists from TIRAMISU on; older platforms fall
        // back to the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu, once its own items are in menu. showUp asks for the
     * toolbar's up arrow, which shows only when a parent screen is reachable.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showUp) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // For example, if showUp is true but the screen is not a detail screen and declares no
            // reachable parent, the arrow stays hidden.
            actionBar.setDisplayHomeAsUpEnabled(showUp && (isDetailActivity() || isParentReachable()));
        }
        // Returns what Activity's own onCreateOptionsMenu gives, which decides whether the menu
        // shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen closes itself without asking the resolver.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = parentResolver.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // With CLEAR_TOP, a parent already in the task is brought forward and every screen
                // above it is closed; finish() then also closes this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // With no reachable parent, the up press falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * What the screen keeps across a configuration change; nothing here.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform calls this on a configuration change. It forwards to the hook above, so
        // subclasses override onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * A field initialiser runs when the screen is constructed, wherever it appears in the class;
     * each screen gets its own resolver.
     */
    private final ParentResolver parentResolver = new ParentResolver();

    /**
     * Finds the screen above a screen: the first of its parent class names that this package
     * declares as a screen.
     */
    public static class ParentResolver {

        /**
         * variant names the look the screen is built in; every screen here has the one look, so
         * it does not narrow the search.
         */
        public boolean isReachable(MivorioActivity activity, String variant) {
            // variant is not read.
            return findParent(activity) != null;
        }

        String findParent(MivorioActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            // Names are tried in array order, so the nearest declared parent wins.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException when the name is not declared
                    // as an activity of this package.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this package: try the next one
                }
            }
            // Returns null when the array is empty or none of its names is declared.
            return null;
        }
    }
}
