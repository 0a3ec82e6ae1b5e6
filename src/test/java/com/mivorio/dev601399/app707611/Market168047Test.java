/*
 * Checks where Market168047.runIntent sends the user. The test installs fake viewer activities per
 * URI scheme in the shadow package manager, then reads the activity that was started. Because
 * checkActivities is on, an intent that no viewer takes throws. Each test therefore steers the
 * outcome only through which schemes have viewers: the market link when a market viewer exists,
 * the web page otherwise, and a toast with nothing started for a build whose metadata names
 * Amazon.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market168047Test {

    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // Starting an intent that no installed activity takes throws, as on a device.
        shadowOf(app).checkActivities(true);
    }

    private void installViewerFor(String scheme) throws PackageManager.NameNotFoundException {
        // One fake component per scheme, named after it, so installing two schemes gives two
        // separate activities.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View_" + scheme);
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Matches ACTION_VIEW with CATEGORY_DEFAULT, which implicit startActivity requires, for
        // any URI of this scheme.
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    private Intent run() {
        new Market168047().runIntent(app);
        // Null when runIntent started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensTheDetailsLinkInTheStoreApp() throws Exception {
        installViewerFor("market");
        installViewerFor("http");

        Intent started = run();

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.mivorio.dev601399.app707611", started.getDataString());
        // Only one activity is started, even though an http viewer is installed as well.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void opensTheWebPageWhenNoAppTakesTheStoreLink() throws Exception {
        installViewerFor("http");

        Intent started = run();

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev601399.app707611",
                started.getDataString());
    }

    @Test
    public void amazonBuildWithNoAsinInTheLinkShowsToast() throws Exception {
        // The installed build's manifest names Amazon as its store.
        packages.getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(MarketLinks.STORE, "amazon");
        installViewerFor("amzn");
        installViewerFor("http");

        // Viewers exist for both amzn and http, so nothing being started comes from runIntent
        // itself, not from an unresolvable intent.
        assertNull(run());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
