/*
 * Robolectric tests of login and account setup. Two tests seed the preferences, create the service
 * through Host and open GameActivity against a StandInServer, then wait on the looper for the
 * slideout's error or an alert dialog. Two drive SetupActivity's buttons without a server and
 * check the form errors, the result it hands back and the dialogs it shows. Each server test stops
 * the server in finally, so a failed assertion does not leave it running for the next test, which
 * builds one with the same port argument.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.SetupActivity;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Both preference sets are committed before createService and before the activity is built, so
     * both read the seeded values at startup. Setting "intro-done" skips the intro that
     * FirstRunTest shows covering the game when the flag is unset.
     */
    private GameActivity startWithLogin(Host host, int mode, String user, String password) throws Exception {
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("intro-done", true).commit();
        host.app.getSharedPreferences("service", Context.MODE_PRIVATE).edit()
                .putInt("login-mode", mode).putString("username", user).putString("password", password).commit();
        host.createService();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void failedLoginReopensTheSlideoutWithTheError() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Host host = new Host().server();
            // Login mode 2 with the password "wrong": the test expects the login_failed text in
            // the slideout's error view, with the user name still filled in.
            GameActivity game = startWithLogin(host, 2, "carol", "wrong");
            // The slideout is looked up by android.R.id.tabcontent; the test waits up to 10000 ms
            // for it to exist before reading its visibility.
            assertTrue(host.runUntil(() -> game.findViewById(android.R.id.tabcontent) != null, 10000));
            View slideout = game.findViewById(android.R.id.tabcontent);
            assertEquals(View.VISIBLE, slideout.getVisibility());
            assertEquals(game.getString(R.string.login_failed),
                    ((TextView) slideout.findViewById(R.id.error)).getText().toString());
            assertEquals("carol", ((EditText) slideout.findViewById(R.id.username)).getText().toString());
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFullServerShowsItsDialogAndStopsTheService() throws Exception {
        // Here the second argument is 0, where the other tests pass 10 or 100; with it the app is
        // expected to show the error_full dialog.
        StandInServer server = new StandInServer(9718, 0);
        try {
            Host host = new Host().server();
            GameActivity game = startWithLogin(host, 3, "dave", "pw");
            // Binding through onBind(null) on the built service gives an IConnectionService proxy
            // for reading the status without a real bind.
            IConnectionService service = IConnectionService.Stub.asInterface(host.service.get().onBind(null));
            assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            assertEquals(game.getString(R.string.error_full),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // After the dialog, the status this test expects is 1.
            assertEquals(1, Host.status(service));
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void setupChecksTheFormAndHandsOnTheRegistration() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.register).performClick();
        View slideout = setup.findViewById(android.R.id.tabcontent);
        EditText user = slideout.findViewById(R.id.username);
        EditText password = slideout.findViewById(R.id.password);
        EditText repeat = slideout.findViewById(R.id.password_repeat);
        View ok = slideout.findViewById(R.id.register);

        // The first click with an empty form must set the user name error; then the passwords "a"
        // and "b" set the mismatch error on the repeat field, and only with matching passwords
        // does the activity end with RESULT_OK.
        ok.performClick();
        assertEquals(setup.getString(R.string.username_missing_register), user.getError().toString());
        user.setText("erin");
        password.setText("a");
        repeat.setText("b");
        ok.performClick();
        assertEquals(setup.getString(R.string.passwords_not_matching), repeat.getError().toString());
        repeat.setText("a");
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The handed-back login mode is 3, and the content_warning dialog is still expected to be
        // showing.
        assertEquals(3, shadowOf(setup).getResultIntent().getIntExtra("login-mode", 0));
        assertEquals(setup.getString(R.string.content_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void autoLoginWithoutASubscriberIdExplainsWhy() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The test expects the message that DeviceIdUtil.createAutoLoginUnavailable sets, which
        // the emulated device must produce by giving no subscriber id.
        setup.findViewById(R.id.autologin).performClick();
        assertEquals(setup.getString(R.string.no_imsi_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without a usable identity, the setup screen stays open behind the dialog.
        assertFalse(setup.isFinishing());
    }
}
