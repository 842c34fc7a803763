/*
 * Tests GameActivity's options menu and its map against a StandInServer, with user gina connected
 * through Host. setUp starts the server, connects, builds a fake RoboMenu and fills it from the
 * activity. It then drains every activity started so far, so that click(id) returns only what its
 * own click started. The nested Menu class holds the item ids as offsets from
 * android.view.Menu.FIRST. The help and feedback ids are used as plain numbers. Map tests call
 * CustomMapView directly with a hand-built thread status instead of one from the server.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import com.google.android.maps.GeoPoint;
import com.priberel.photoworld.android.app.map.CustomMapView;
import com.priberel.photoworld.android.app.map.ThreadStatusHelper;
import com.priberel.photoworld.android.app.map.UserOverlay;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.IntroActivity;
import com.priberel.photoworld.android.app.SetupActivity;
import com.priberel.photoworld.android.app.debug.SpinDebugActivity;
import com.priberel.photoworld.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * All fields are rebuilt in setUp for each test.
     */
    StandInServer server;
    Host host;
    GameActivity game;
    android.view.Menu menu;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(9718, 10);
        host = new Host();
        game = host.connect("gina", 3).get();
        // RoboMenu holds real items, so the shadow's clickMenuItem can dispatch to the activity by
        // id.
        menu = new org.robolectric.fakes.RoboMenu(game);
        game.onCreateOptionsMenu(menu);
        // Each getNextStartedActivity call removes one intent, so the loop runs until none are
        // left.
        while (shadowOf(game).getNextStartedActivity() != null) { }
    }

    @After
    public void tearDown() {
        host.service.destroy();
        server.stop();
    }

    /**
     * Returns null when the click starts nothing.
     */
    private Intent click(int id) {
        shadowOf(game).clickMenuItem(id);
        // Delivers queued work and service starts before the started activity is read.
        host.run();
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void theServersGreetingIsToasted() throws Exception {
        // The greeting comes from the server asynchronously, so the test waits up to 10 s for any
        // toast.
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("online"));
    }

    @Test
    public void helpFeedbackAndMapModeDoWhatTheySay() {
        // 1901 and 1903 are not in the nested Menu class and are used as they stand.
        Intent help = click(1901);
        assertEquals(IntroActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra(IntroActivity.KEY_MENU_RUN, false));
        // Feedback starts a chooser; the ACTION_SEND intent is its EXTRA_INTENT.
        Intent feedback = click(1903).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertArrayEquals(new String[] { "feedback@mail.example" }, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Menu here resolves to the nested MenuTest.Menu, which is why the menu field names
        // android.view.Menu in full.
        click(Menu.MAP_MODE);
        // The default of false means the test fails if the preference was never written.
        assertTrue(host.app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("satellite-mode", false));
    }

    @Test
    public void showMyselfMovesTheMapToTheOwnPosition() {
        CustomMapView map = Host.map(game);
        // The map is moved far away first, so the check below shows a real move back to the fix
        // Host set at 52.52, 13.405.
        map.getController().animateTo(new GeoPoint(0, 0));
        click(Menu.SHOW_MYSELF);
        assertEquals(13.405, map.getMapCenter().getLongitudeE6() / 1E6, 0.1);  // a pixel at this zoom is ~0.09 degrees
        // Only a lower bound is checked for latitude; the longitude check has a tolerance of 0.1
        // degrees.
        assertTrue(map.getMapCenter().getLatitudeE6() / 1E6 > 52.5);
    }

    /** Awaits a photo from user 300, after sending one to user 200, as the server reports it. */
    private static ThreadStatusHelper.ClientThreadStatus waitingForPhoto() {
        // Thread 400. Pia (id 200) sits north at 52.6 and nils (id 300) south at 52.4, at the same
        // longitude.
        return ThreadStatusHelper.ClientThreadStatus.from(ProtocolBuffers.CurrentThreadUpdate.newBuilder()
                .setThreadId(400).setStatus(UserThreadStatus.WAITING_FOR_PHOTO)
                .setPrevious(ProtocolBuffers.UserData.newBuilder().setId(200).setData(
                        ProtocolBuffers.ProfileData.newBuilder().setNickname("pia").setLat(52.6).setLong(13.4)))
                .setNext(ProtocolBuffers.UserData.newBuilder().setId(300).setData(
                        ProtocolBuffers.ProfileData.newBuilder().setNickname("nils").setLat(52.4).setLong(13.4)))
                .build());
    }

    @Test
    public void aRepeatedThreadUpdateKeepsThePeersMarkersAndTheSelection() {
        CustomMapView map = Host.map(game);
        // The same status is applied twice to show that applying equal content is idempotent.
        map.apply(waitingForPhoto());
        map.selectUser(200);
        UserOverlay.UserItem next = map.getUsers().getUser(300);
        map.apply(waitingForPhoto());
        assertTrue(map.isSelected(200));
        // assertSame requires the very same marker object, not an equal one rebuilt.
        assertSame(next, map.getUsers().getUser(300));
    }

    @Test
    public void removingTheOldestUsersAlsoRemovesTheSelectedOne() {
        CustomMapView map = Host.map(game);
        map.apply(waitingForPhoto());
        map.selectUser(200);
        // Called with 0; the test expects both peers to go, the selected user included.
        map.getUsers().autoRemoveUsers(0);
        assertFalse(map.isSelected(200));
        assertNull(map.getUsers().getUser(300));
    }

    @Test
    public void updateLocationTakesANewFixOrExplainsThatThereIsNoProvider() throws Exception {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Clicked while GPS is still enabled from Host's setup.
        click(Menu.UPDATE_LOCATION);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(52.6);
        moved.setLongitude(13.5);
        moved.setAccuracy(10);
        // Stamped a minute ahead, so the fix is newer than the one Host simulated.
        moved.setTime(System.currentTimeMillis() + 60000);
        shadowOf(lm).simulateLocation(moved);
        host.run();
        // The service, not the activity, has to hold the new latitude, to within 1E-6.
        assertEquals(52.6, host.binder().getCurrentState().getLastKnownLocation().getLatitude(), 1E-6);

        // With every provider off, the same item shows an alert instead of asking for a fix.
        for (String provider : lm.getAllProviders())
            shadowOf(lm).setProviderEnabled(provider, false);
        click(Menu.UPDATE_LOCATION);
        assertEquals(game.getString(R.string.no_location_providers_enabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void exitWarnsTheFirstTimeThenStopsTheService() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());  // the server pings
        click(Menu.EXIT);
        assertEquals(game.getString(R.string.exit_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirms the exit warning with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertTrue(game.isFinishing());
        // The test expects status 1 once the service has stopped.
        assertEquals(1, Host.status(host.binder()));
        // Stopping clears the scheduled alarm checked above.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void logoutRemovesTheCredentialsAndAsksForSetupAgain() {
        Intent setup = click(Menu.LOGOUT);
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // The defaults of -1 and null tell a missing key apart from the values the logout writes,
        // 0 and the empty string.
        assertEquals(0, host.app.getSharedPreferences("service", Context.MODE_PRIVATE).getInt("login-mode", -1));
        assertEquals("", host.app.getSharedPreferences("service", Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void typingTheDebugCodeOnTheMapOpensTheDebugMenu() {
        // Visibility is decided in onPrepareOptionsMenu, so it is called before each check.
        game.onPrepareOptionsMenu(menu);
        assertFalse(debugItem().isVisible());
        for (char c : "wwssaadd".toCharArray()) {
            // Maps each letter to its key code; for example, 'w' becomes KEYCODE_W.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            game.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        game.onPrepareOptionsMenu(menu);
        assertTrue(debugItem().isVisible());
        // The debug item opens a list dialog; item 0 is expected to start SpinDebugActivity.
        click(Menu.DEBUG);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(0);
        host.run();
        assertEquals(SpinDebugActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The debug item lives inside a submenu, so each submenu is searched. Returns null when no
     * submenu holds it.
     */
    private android.view.MenuItem debugItem() {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).hasSubMenu() && menu.getItem(i).getSubMenu().findItem(Menu.DEBUG) != null)
                return menu.getItem(i).getSubMenu().findItem(Menu.DEBUG);
        return null;
    }

    /** GameActivity's menu ids. */
    static class Menu {
        /**
         * These must match the ids GameActivity gives its items, because clicks are dispatched by
         * id.
         */
        static final int EXIT = android.view.Menu.FIRST, LOGOUT = android.view.Menu.FIRST + 1,
                DEBUG = android.view.Menu.FIRST + 3, MAP_MODE = android.view.Menu.FIRST + 4,
                SHOW_MYSELF = android.view.Menu.FIRST + 5, UPDATE_LOCATION = android.view.Menu.FIRST + 9;
    }
}
