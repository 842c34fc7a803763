/*
 * Robolectric unit tests of small client rules that need no server: the typed debug code, the
 * geographic destination helper, thread and system-message notifications, and the mapping from
 * server thread status to client status. Each test builds its helper on the test application
 * context, and the values written to the "app" preferences are what drive the behaviour under
 * test.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.KeyEvent;

import android.app.Notification;
import android.app.NotificationManager;

import com.priberel.photoworld.android.app.debug.DebugModeHelper;
import com.priberel.photoworld.android.app.map.ThreadStatusHelper;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.service.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric gives each test a fresh application, so preference writes don't carry over
     * between tests.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typingTheDebugCodeEnablesDebugModeAndAWrongKeyStartsOver() {
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        DebugModeHelper helper = new DebugModeHelper(prefs);
        // X breaks the sequence after the first W; the keys that follow, W W S S A A D, are one
        // key short of the code, so no key in this loop may enable it.
        for (int code : new int[] { KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_W,
                KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_A,
                KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_D }) {
            helper.keyPressed(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            assertFalse(helper.isDebugEnabled());
        }
        // The final D completes the sequence.
        helper.keyPressed(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        assertTrue(helper.isDebugEnabled());
        // A new helper on the same preferences also reports enabled, so the state is stored in the
        // preferences, not only in the helper.
        assertTrue(new DebugModeHelper(prefs).isDebugEnabled());
    }

    @Test
    public void distortionMovesThePositionByTheDistanceAlongTheBearing() {
        Location home = new Location("gps");
        home.setLatitude(52.52);
        home.setLongitude(13.405);
        // Moving 1.0 at bearing 90 from Berlin must land about 1000 m away (within 5 m) and due
        // east (within 1 degree), so the distance argument is in kilometres.
        Location moved = Utils.Geo.destination(home, 90, 1.0);
        assertEquals(1000, home.distanceTo(moved), 5);
        assertEquals(90, home.bearingTo(moved), 1);
        // Crossing the antimeridian: from longitude 179.9955 on the equator, 1 km east adds about
        // 0.009 degrees, giving 180.0045, which must wrap to -179.9955.
        assertEquals(-180 + 0.0045, Utils.Geo.destination(locationAt(0, 179.9955), 90, 1.0).getLongitude(), 0.0005);
    }

    private static Location locationAt(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void threadNotificationsFollowTheSoundAndVibratePreferences() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtil util = new NotificationUtil(context);
        ProtocolBuffers.CurrentThreadUpdate asked = ProtocolBuffers.CurrentThreadUpdate.newBuilder()
                .setThreadId(1).setStatus(ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.CONFIRM_MAKING_PHOTO)
                .setPrevious(ProtocolBuffers.UserData.newBuilder().setId(2)
                        .setData(ProtocolBuffers.ProfileData.newBuilder().setNickname("bob"))).build();
        // Two tones are set: per the assertions, ringtone-uri is used when the app is not in the
        // foreground and notification-tone-uri when it is; vibration starts off.
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("ringtone-uri", "content://ring").putString("notification-tone-uri", "content://tone")
                .putBoolean("vibrate", false).commit();
        util.notifyAskedToMakePhoto(asked);
        Notification away = shadowOf(manager).getNotification(2);
        assertEquals("content://ring", away.sound.toString());
        // With vibration off, the DEFAULT_VIBRATE bit must be clear in defaults.
        assertEquals(0, away.defaults & Notification.DEFAULT_VIBRATE);
        // The text must name the previous user, "bob".
        assertTrue(shadowOf(away).getContentText().toString().contains("bob"));

        // In the foreground with vibrate on, the same update is notified again and must replace
        // the first notification at id 2, now with the notification tone and vibration.
        util.setIsInForeground(true);
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("vibrate", true).commit();
        util.notifyAskedToMakePhoto(asked);
        Notification here = shadowOf(manager).getNotification(2);
        assertEquals("content://tone", here.sound.toString());
        assertEquals(Notification.DEFAULT_VIBRATE, here.defaults & Notification.DEFAULT_VIBRATE);

        // Clearing thread-related notifications must cancel the one at id 2.
        util.clearCurrentThreadRelated();
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void anImportantSystemMessageWithoutTitleIsNotifiedUnderAFixedOne() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An important message with no title set must still get the fixed title "Message from
        // server", and its message becomes the text.
        new NotificationUtil(context).notifyNewSystemMessage(ProtocolBuffers.SystemMessage.newBuilder()
                .setMessage("Maintenance at noon").setImportant(true).build());
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Message from server", shadowOf(n).getContentTitle().toString());
        assertEquals("Maintenance at noon", shadowOf(n).getContentText().toString());
    }

    @Test
    public void eachServerThreadStatusMapsToItsClientStatus() {
        // The expected client statuses are listed in the order of the server enum's values(); the
        // length check catches a server status added without an entry here.
        int[] expected = { ThreadStatusHelper.ClientThreadStatus.REMOVED_OR_NONE,
                ThreadStatusHelper.ClientThreadStatus.CONFIRM_MAKING_PHOTO, ThreadStatusHelper.ClientThreadStatus.MAKING_PHOTO,
                ThreadStatusHelper.ClientThreadStatus.SPINNING, ThreadStatusHelper.ClientThreadStatus.WAITING_FOR_PEER,
                ThreadStatusHelper.ClientThreadStatus.WAITING_FOR_PHOTO };
        ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus[] all = ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.values();
        assertEquals(expected.length, all.length);
        for (int i = 0; i < all.length; i++) {
            ThreadStatusHelper.ClientThreadStatus mapped = ThreadStatusHelper.ClientThreadStatus.from(
                    ProtocolBuffers.CurrentThreadUpdate.newBuilder().setThreadId(3).setStatus(all[i]).build());
            assertEquals(all[i].name(), expected[i], mapped.getStatus());
            // Beyond matching the constant, each client status number must equal the protobuf enum
            // number, and thread id 3 must be carried over.
            assertEquals(all[i].getNumber(), mapped.getStatus());
            assertEquals(3, mapped.getId());
        }
    }
}
