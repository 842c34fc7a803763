/*
 * Robolectric tests of the profile editor, the central page and the preference screen, each run
 * against a StandInServer on port 9718 with a Host connected as "hanna". A saved edit is checked
 * by opening the editor again and reading what the server sends back. One test needs the service
 * to keep a profile that arrived after its screen was closed. Setup starts the server before the
 * host connects, and teardown takes the host's service down before stopping the server.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.priberel.photoworld.android.app.CentralActivity;
import com.priberel.photoworld.android.app.EditProfileActivity;
import com.priberel.photoworld.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Both are created anew in setUp for each test and shut down in tearDown.
     */
    StandInServer server;
    Host host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(9718, 10);
        host = new Host();
        // The nickname "hanna" is what the profile and central-page tests expect the server to
        // send back.
        host.connect("hanna", 3);
    }

    @After
    public void tearDown() {
        // Teardown runs in the reverse order of setup: the client side goes down first, then the
        // server.
        host.service.destroy();
        server.stop();
    }

    @Test
    public void theProfileIsLoadedEditedWithANewAvatarAndSaved() throws Exception {
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class).setup();
        EditProfileActivity edit = controller.get();
        EditText nickname = edit.findViewById(R.id.nickname_edit);
        // The editor fills the nickname field only once the server's reply arrives, so the test
        // polls for up to 10000 ms instead of asserting at once.
        assertTrue(host.runUntil(() -> nickname.getText().toString().equals("hanna"), 10000));

        // The avatar comes from the picker, cropped.
        edit.findViewById(R.id.avatar).performClick();
        // Tapping the avatar must start a GET_CONTENT activity for a result; the test answers it
        // with a 96x96 bitmap in the "data" extra, as a cropping picker would.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));

        // An empty nickname must block leaving: Back sets the no-nickname error on the field, and
        // the activity does not start finishing.
        nickname.setText("");
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(edit.getString(R.string.no_nickname_error), nickname.getError().toString());
        assertFalse(edit.isFinishing());

        nickname.setText("Hanna B.");
        ((EditText) edit.findViewById(R.id.bio_edit)).setText("Likes bridges");
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With a valid nickname, Back saves, and the activity counts as finishing only some time
        // after the key, so the test waits for it.
        assertTrue(host.runUntil(edit::isFinishing, 10000));
        // The first editor is fully destroyed before a second is built, so the values seen next
        // come from a new load.
        controller.pause().stop().destroy();

        // What was saved is what the server hands back.
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText saved = again.findViewById(R.id.nickname_edit);
        assertTrue(host.runUntil(() -> saved.getText().toString().equals("Hanna B."), 10000));
        assertEquals("Likes bridges", ((EditText) again.findViewById(R.id.bio_edit)).getText().toString());
    }

    @Test
    public void aProfileThatArrivedAfterTheScreenWasLeftIsShownWhenItOpensAgain() throws Exception {
        // The whole open-and-leave sequence runs while the server's monitor is held, so any reply
        // can only be handled after the screen is gone.
        synchronized (server) {  // a slow server: it answers only once the screen was left
            ActivityController<EditProfileActivity> left = Robolectric.buildActivity(EditProfileActivity.class).setup();
            left.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            left.pause().stop().destroy();
        }
        // A condition that is never true makes runUntil simply let the host run for the full 1500
        // ms.
        host.runUntil(() -> false, 1500);  // the profile arrives and the service holds it
        server.stop();  // so that only the held profile can fill the screen

        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // There is no wait here, and the server is stopped: the field must already be filled
        // during setup from what the service holds.
        assertEquals("hanna", ((EditText) again.findViewById(R.id.nickname_edit)).getText().toString());
    }

    @Test
    public void theCentralPageShowsWhatTheServerSends() throws Exception {
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class).setup().get();
        // loaded returns null until the page's WebView has been given content, so the wait ends at
        // the first load.
        assertTrue(host.runUntil(() -> loaded(central) != null, 10000));
        assertTrue(loaded(central).contains("hanna (online"));
    }

    @Test
    public void theUserStateReachesTheServer() throws Exception {
        // After screen-off and 6 seconds of main-looper time, the state sent to the server must
        // read "online, background".
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class).setup().get();
        assertTrue(host.runUntil(() -> loaded(central) != null, 10000));
        // The page text doubles as the failure message, so a mismatch shows what was received.
        assertTrue(loaded(central), loaded(central).contains("hanna (online, background)"));
    }

    /**
     * Returns the data of the WebView's last loadDataWithBaseURL call if there was one, else of
     * its last loadData call, else null; it is also null when the window has no WebView.
     */
    private static String loaded(CentralActivity central) {
        WebView web = find(central.getWindow().getDecorView());
        return web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL() != null
                ? shadowOf(web).getLastLoadDataWithBaseURL().data
                : shadowOf(web).getLastLoadData() != null ? shadowOf(web).getLastLoadData().data : null;
    }

    /**
     * Depth-first, pre-order search; children are visited in index order and the first match wins.
     */
    private static WebView find(android.view.View v) {
        if (v instanceof WebView)
            return (WebView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }

    @Test
    public void theDebugServerAddressIsOfferedInDebugModeOnly() {
        // Without the debug-enabled value in the "app" preferences, the screen must not offer
        // debug-host.
        PreferenceActivity normal = Robolectric.buildActivity(
                com.priberel.photoworld.android.app.PreferenceActivity.class).setup().get();
        assertNull(normal.findPreference("debug-host"));
        // commit writes synchronously, so the next screen built reads the value.
        host.app.getSharedPreferences("app", android.content.Context.MODE_PRIVATE).edit()
                .putString("debug-enabled", "WWSSAADD").commit();
        PreferenceActivity debug = Robolectric.buildActivity(
                com.priberel.photoworld.android.app.PreferenceActivity.class).setup().get();
        // A newly built screen sees the stored value and lists debug-host, whose text must be
        // 127.0.0.1.
        assertEquals("127.0.0.1", ((android.preference.EditTextPreference) debug.findPreference("debug-host")).getText());
    }

    @Test
    public void startOnBootEnablesTheBootReceiver() {
        PreferenceActivity prefs = Robolectric.buildActivity(
                com.priberel.photoworld.android.app.PreferenceActivity.class).setup().get();
        // This relies on the start-on-boot checkbox being the first preference on the screen.
        CheckBoxPreference onBoot = (CheckBoxPreference) prefs.getPreferenceScreen().getPreference(0);
        // The listener is called directly instead of clicking, so only its effect is tested:
        // BootReceiver must become enabled in the package manager.
        onBoot.getOnPreferenceChangeListener().onPreferenceChange(onBoot, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(host.app, BootReceiver.class)));
    }
}
