/*
 * Walks through the first run: GameActivity starts the intro for a result, then the setup screen,
 * and the test ends when the service has logged in as the registered user. Robolectric does not
 * launch started activities, so cover builds the started screen after pausing and stopping the
 * game, and uncover delivers the screen's result and brings the game back. Each screen must be
 * covered and uncovered in that order.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.IntroActivity;
import com.priberel.photoworld.android.app.SetupActivity;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /** The screen the game started for a result covers it, and hands its result back. */
    static Activity cover(Host host, ActivityController<GameActivity> game, Class<? extends Activity> expected) {
        host.run();
        // getNextStartedActivityForResult takes the intent off the queue, so each call to cover
        // expects a fresh start.
        Intent started = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // The game is paused and stopped before the screen is built, the order in which the system
        // covers one activity with another.
        game.pause().stop();
        // The screen is built from the started intent, so uncover can pass screen.getIntent()
        // back, and receiveResult finds the request code by that same intent.
        Activity screen = Robolectric.buildActivity(expected, started).setup().get();
        host.run();
        return screen;
    }

    static void uncover(Host host, ActivityController<GameActivity> game, Activity screen) {
        shadowOf(game.get()).receiveResult(screen.getIntent(),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        game.restart().resume();  // restart starts it too
        // Lets the game act on the result before the next cover looks for what it started.
        host.run();
    }

    @Test
    public void introThenSetupThenTheServiceLogsIn() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Host host = new Host().server();
            IConnectionService service = IConnectionService.Stub.asInterface(host.createService().onBind(null));
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            // The connection overlay is visible before any login has happened.
            assertEquals(View.VISIBLE, game.get().findViewById(R.id.connection_status_overlay).getVisibility());

            // The intro steps through its stages by itself and ends with the last one.
            Activity intro = cover(host, game, IntroActivity.class);
            // Sixty seconds of virtual time let the intro's timed stages run through to the last.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertTrue(textShown(intro, intro.getString(R.string.intro_final_title)));
            intro.finish();
            uncover(host, game, intro);
            // The intro's return sets "intro-done", the flag AccountTest writes directly to skip
            // this screen.
            assertTrue(host.app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("intro-done", false));

            // Unconfigured, the service asks for the account setup; a registration is handed back.
            Activity setup = cover(host, game, SetupActivity.class);
            setup.findViewById(R.id.register).performClick();
            View slideout = setup.findViewById(android.R.id.tabcontent);
            ((EditText) slideout.findViewById(R.id.username)).setText("frank");
            ((EditText) slideout.findViewById(R.id.password)).setText("pw");
            ((EditText) slideout.findViewById(R.id.password_repeat)).setText("pw");
            // The slideout has its own button with the id R.id.register, so the lookup is scoped
            // to the slideout to click that one instead of the one that opened it.
            slideout.findViewById(R.id.register).performClick();
            // The setup screen finishes only after the positive button of the content warning is
            // clicked.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            assertTrue(setup.isFinishing());
            uncover(host, game, setup);

            assertTrue(host.runUntil(() -> Host.status(service) == 9, 10000));
            // As in ConnectTest, the registration leaves login mode 2 stored, together with the
            // chosen user name.
            assertEquals(2, host.app.getSharedPreferences("service", Context.MODE_PRIVATE).getInt("login-mode", 0));
            assertEquals("frank", host.app.getSharedPreferences("service", Context.MODE_PRIVATE).getString("username", null));
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    static boolean textShown(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        // The result is true when any view in the window's tree matched the text.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
