/*
 * Runs the app end to end inside Robolectric and reports each launcher screen in text and as a
 * picture. start sets up the local server and Host, finds the launcher activities through the
 * package manager, and for each one builds and sets up the activity, lets Host run the services it
 * started, then hands the activity to describe and draw. describe expects the screen's track list,
 * player labels, seek bar and buttons by their ids. draw needs a laid-out decor view.
 */
package com.mivorio.dev601399.app707611;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import localserver.LocalHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command (README): mvn test -Dtest=AppStart. Left out of the plain test run.
 * With the local server standing in for the data's hosts, it does the host's part: Robolectric
 * creates the application, then every launcher screen the manifest declares is opened and the
 * services the screens start are run. It prints what each screen shows and draws it to
 * target/app-start/NAME.png (under the build folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server and its HTTP routing are set up before any screen is created, so requests
        // made while the screens start already reach the local files.
        LocalHttpServer server = LocalHttpServer.start(new File("stubs/server/www"));
        server.proxyHttpThroughIt();
        Host host = Host.start();
        // Both are stopped in finally, so a screen that throws still leaves no server running for
        // later tests.
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
            // An empty query fails the run instead of letting it pass having opened nothing.
            if (screens.isEmpty()) {
                throw new AssertionError("the manifest declares no launcher screen");
            }
            for (ResolveInfo screen : screens) {
                // The copy keeps the MAIN action, the LAUNCHER category and the package, and only
                // adds the explicit class, so the activity sees the intent the launcher would
                // send.
                Intent intent = new Intent(launcher).setClassName(app, screen.activityInfo.name);
                Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
                // setup() drives the activity through create, start, resume and becoming visible,
                // so its views and options menu exist before they are read.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Services are run after each screen is set up, so what they deliver is on screen
                // before describe reads it; 30000 is passed to runServices as the limit.
                host.runServices(30000);
                describe(activity);
                // The system property app.start.dir, when set, replaces the target/app-start
                // folder.
                draw(activity, new File(System.getProperty("app.start.dir", "target/app-start"),
                        type.getSimpleName() + ".png"));
            }
        } finally {
            host.stop();
            server.stop();
        }
    }

    private static void describe(Activity activity) {
        System.out.println();
        System.out.println("== " + activity.getClass().getSimpleName() + ": \"" + activity.getTitle() + "\"");
        // The rows are the children of the recycler's first child; a screen without these ids or
        // of another shape ends the run with an exception.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        System.out.println("Tracks (" + rows.getChildCount() + "):");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.row_title);
            TextView description = (TextView) row.findViewById(R.id.row_description);
            System.out.println(String.format("  %2d. %s%s", i + 1, title.getText(),
                    description.getVisibility() == View.VISIBLE ? "  -  " + description.getText() : ""));
        }
        TextView trackTitle = (TextView) activity.findViewById(R.id.track_title);
        TextView current = (TextView) activity.findViewById(R.id.time_current);
        TextView total = (TextView) activity.findViewById(R.id.time_total);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println("Now playing: " + trackTitle.getText());
        System.out.println("Time: " + current.getText() + " / " + total.getText()
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled")
                + " at " + seekBar.getProgress() + " of " + seekBar.getMax());
        StringBuilder buttons = new StringBuilder("Buttons:");
        // Buttons are listed in this order; hidden ones are left out and disabled ones get
        // "(disabled)" after their resource entry name.
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids) {
            ImageButton button = (ImageButton) activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(activity.getResources().getResourceEntryName(id))
                        .append(button.isEnabled() ? "" : "(disabled)");
            }
        }
        System.out.println(buttons);
        // The menu may be null when the screen created no options menu; the loop condition then
        // skips it and prints the bare heading.
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder("Options menu:");
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.append(" [").append(item.getTitle()).append(']');
            }
        }
        System.out.println(items);
    }

    private static void draw(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid view is reported
        // instead of drawn.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            System.out.println("Screen not laid out: no picture");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The white fill stands behind transparent parts of the window, which would otherwise stay
        // transparent in the PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the output folder on the first run; it does nothing when the folder
        // already exists.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
