/*
 * Runs the whole app for a fixed span as a single JUnit test: it binds the service, builds
 * GameActivity, lets the looper run, then follows at most one activity that GameActivity started.
 * The screen found this way is drawn into a bitmap, and the service's state is read through the
 * binder afterwards, so both files show the moment after the run.
 */
package com.priberel.photoworld.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start: runs the stand-in server and the app in its host, from the launcher GameActivity,
 * for run.seconds (default 10), then writes the window to target/app.png and the status lines to
 * target/app-status.txt. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(9718, 100);
        try {
            Host host = new Host().server();
            IConnectionService service = IConnectionService.Stub.asInterface(host.createService().onBind(null));
            Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Long.getLong reads the system property run.seconds and falls back to 10 when it is
            // absent or not a number.
            long seconds = Long.getLong("run.seconds", 10);
            // The condition is always false, so this wait lasts the whole span.
            host.runUntil(() -> false, seconds * 1000);
            Activity shown = activity;
            // peekNextStartedActivity leaves the intent queued; when GameActivity started a screen
            // such as the intro or the setup, that screen is built from the same intent and
            // captured instead.
            android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null)
                shown = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            // Lets the newly built screen's posted work finish before it is drawn.
            host.run();
            View decor = shown.getWindow().getDecorView();
            // The decor view's size comes from the layout done by setup(); the NATIVE graphics
            // mode is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Creates target first, so the two writes below do not fail when it is missing.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/app.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (PrintWriter status = new PrintWriter("target/app-status.txt")) {
                status.println("service status: " + service.getCurrentState().getConnectionStatus());
                status.println("service error: " + service.getCurrentState().getLastError());
                status.println("screen shown: " + shown.getClass().getSimpleName());
            }
        }
        finally {
            server.stop();
        }
    }
}
