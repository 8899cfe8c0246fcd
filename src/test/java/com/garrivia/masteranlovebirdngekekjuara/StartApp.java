/*
 * Runs the app's launcher activity under Robolectric with native graphics and ServiceHost playing
 * the system's part for services. AudioCacheService bindings are set up before the launch so the
 * activity's bindService finds a binder. The test then moves services and the main looper until
 * the track list has rows and the playlist status is SAVED. The rows' titles and a PNG of the
 * window are its output.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the launcher activity as Android would, runs the services that it
 * starts, lets its playlist load, prints the track titles that the screen lists and writes the
 * screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost();
        // Must come before the activity is built, since the activity may bind during setup.
        host.serveBindings(AudioCacheService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is taken from the package manager's launch intent, so the test
        // follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, much as a real launch would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Both the listed rows and a SAVED playlist status are needed, and the test fails if they
        // are not reached within ten seconds.
        assertTrue(host.runUntil(() -> list.getChildCount() > 0 && PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10000));

        System.out.println("Tracks listed by " + activity.getTitle() + ":");
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG matches the window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is missing.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        host.stopAll();
    }
}
