/*
 * Robolectric tests that the application starts, that exactly two activities answer the launcher
 * intent, and that each opens with its title and the controls inflated from the ViewStub. They
 * also check that each screen lists its tracks and that the go-to-current-track item shows its
 * toast. Every test runs against a LocalHttpServer serving stubs/server/www, with HTTP proxied
 * through it. A Host makes services the screens start actually run. setUp and tearDown pair the
 * start and stop of both.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import localserver.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start, each screen listing its tracks, and the "go to current track" item. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private LocalHttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A relative path, resolved against the directory the tests run from.
        server = LocalHttpServer.start(new File("stubs/server/www"));
        server.proxyHttpThroughIt();
        host = Host.start();
    }

    @After
    public void tearDown() {
        // The Host is stopped before the server, in the reverse order of setUp.
        host.stop();
        server.stop();
    }

    /**
     * Asks the package manager which activities of this package take MAIN with LAUNCHER, so the
     * check follows the manifest's intent filters.
     */
    private static List<String> launcherScreens() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    private static String[] rowTitles(Activity activity) {
        // Takes the recycler's first child as the group holding the rows. Every row must contain a
        // row_title TextView, or the cast or getText fails.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        String[] titles = new String[rows.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        }
        return titles;
    }

    @Test
    public void applicationStartsAndBothLauncherScreensOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        // set in MivorioApplication.onCreate
        assertNotNull(MivorioApplication.getAppContext());

        List<String> screens = launcherScreens();
        // Exactly two: a third launcher activity, or a missing one, fails here before any screen
        // is opened.
        assertEquals(2, screens.size());
        assertTrue(screens.contains(Audio226880.class.getName()));
        assertTrue(screens.contains(Audio226881.class.getName()));
        for (String name : screens) {
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
            // Lets the services the screen started run to completion, with a 30-second limit. A
            // screen that finishes because of them then fails the next assert.
            host.runServices(30000);
            assertFalse(name, activity.isFinishing());
            // The expected title is chosen by screen type. Any screen that is not an Audio226880
            // is checked against the Audio226881 title.
            String title = activity.getString(activity instanceof Audio226880
                    ? R.string.Audio226880_activity_title : R.string.Audio226881_activity_title);
            assertEquals(title, activity.getTitle().toString());
            // the controls came out of the ViewStub
            assertTrue(activity.findViewById(R.id.music_controls) instanceof android.widget.LinearLayout);
        }
    }

    @Test
    public void fixedListShowsItsTracksInOrder() {
        Audio226880 activity = Robolectric.buildActivity(Audio226880.class).setup().get();
        assertArrayEquals(activity.getResources().getStringArray(R.array.Audio226880_track_titles), rowTitles(activity));
    }

    @Test
    public void expandableListShowsTheFeedsTracksInPlaceOfItsEntry() throws Exception {
        Audio226881 activity = Robolectric.buildActivity(Audio226881.class).setup().get();
        host.runServices(30000);
        // After the services ran, the feed's single entry has been replaced by its tracks. The
        // four rows are Introduction, the two episodes, then the live radio row.
        assertArrayEquals(new String[]{"Introduction", "Episode 1: Getting Started", "Episode 2: Going Further",
                "Example Live Radio"}, rowTitles(activity));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // Both screens in one test. Nothing has been played, so each reports that there is no
        // current track.
        for (Class<? extends Activity> type : List.of(Audio226880.class, Audio226881.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // assertTrue requires the activity to report the item as handled.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }
}
