/*
 * Tests the spin gesture from sensor readings through to the server's choice of peer. Before each
 * test, orientation and accelerometer sensors are added to Robolectric's SensorManager, and sense
 * delivers events to the registered listeners on a clock that advances 70 ms per event. Three
 * tests run a StandInServer with Peer players registered at chosen coordinates and check which
 * peer a spin selects, or that nothing is sent. The last test drives SpinHelper alone to see which
 * movements count as a spin or a shake.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import android.app.NotificationManager;
import android.widget.Button;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.SpinHelper;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpinTest {
    SensorManager sensors;
    Sensor orientation, accelerometer;
    /**
     * This is the event clock in milliseconds; it starts at 1000 and only grows within a test.
     */
    long millis = 1000;

    @Before
    public void addSensors() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(orientation);
        shadowOf(sensors).addSensor(accelerometer);
    }

    private void sense(Sensor sensor, float... values) {
        // Each event comes 70 ms after the previous one; the timestamp is in nanoseconds, hence
        // the factor 1000000.
        millis += 70;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(millis * 1000000).setValues(values).build());
    }

    /** Lies flat, turns round and comes to rest facing the given azimuth. */
    private void spinTo(float azimuth, float tilt) {
        // The device is held flat at azimuth 100 for eight readings, then turned in ten steps of
        // 30 degrees, from 130 to 400 (300 degrees in all, passed unwrapped), then held at the
        // target for fifteen readings.
        for (int i = 0; i < 8; i++)
            sense(orientation, 100, tilt, 0);
        for (int i = 0; i < 10; i++)
            sense(orientation, 100 + 30 * (i + 1), tilt, 0);
        for (int i = 0; i < 15; i++)
            sense(orientation, azimuth, tilt, 0);
    }

    @Test
    public void aSpinGestureOnTheMapSendsItsDirection() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Peer north = new Peer();
            // Both peers lie on longitude 13.405, nora at 53.5 and sam at 51.5, so a spin coming
            // to rest at azimuth 180, facing south, must pick sam.
            north.register("nora", 53.5, 13.405);
            Peer south = new Peer();
            south.register("sam", 51.5, 13.405);
            Host host = new Host();
            host.connect("jack", 3);
            IConnectionService service = host.binder();
            // The server must put the user's thread into SPINNING before the gesture is made.
            assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.SPINNING, 10000));
            spinTo(180, 0);
            assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.WAITING_FOR_PEER, 10000));
            assertEquals("sam", service.getCurrentState().getCurrentThread().getNext().getData().getNickname());
            // Peer sockets and the service are closed here; the server is stopped in finally even
            // if an assertion fails.
            north.socket.close();
            south.socket.close();
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void withCompassSpinOffTheGestureSendsNothing() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Host host = new Host();
            // compass-spin is turned off before connecting.
            host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("compass-spin", false).commit();
            Peer other = new Peer();
            other.register("olga", 53.5, 13.405);
            host.connect("joe", 3);
            IConnectionService service = host.binder();
            assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.SPINNING, 10000));
            spinTo(0, 0);
            // runUntil must return false: the status has to stay SPINNING for the full 1000 ms, so
            // the spin was not sent.
            assertFalse(host.runUntil(() -> Host.thread(service) != UserThreadStatus.SPINNING, 1000));
            other.socket.close();
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    /** With players online, the server invites the user to spin; the bubble's button spins. */
    @Test
    public void theServerInvitesToSpinAndTheBubbleButtonSpinsTheCompassWay() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Peer east = new Peer();
            // eve is east and walt west at the same latitude; the single reading at azimuth 95
            // below labels the button with east, and tapping it must pick eve.
            east.register("eve", 52.52, 15.0);
            Peer west = new Peer();
            west.register("walt", 52.52, 11.0);
            Host host = new Host();
            GameActivity game = host.connect("jill", 3).get();
            IConnectionService service = host.binder();
            assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.SPINNING, 10000));
            assertTrue(service.getCurrentState().getCurrentThread().getFlag());
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(notifications).getNotification(4));  // spin
            assertTrue(Host.bubbleText(game).startsWith(game.getString(R.string.spin_now_title_asked)));
            // One orientation reading at azimuth 95 with tilt 30 is enough to put the compass
            // direction into the button caption.
            sense(orientation, 95, 30, 0);
            assertEquals(game.getString(R.string.spin_now_caption) + " (" + game.getString(R.string.compass_e) + ")",
                    ((Button) Host.bubble(game).getFirstDrawnView().getView()).getText().toString());
            Host.tapBubbleButton(game);
            assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.WAITING_FOR_PEER, 10000));
            assertEquals("eve", service.getCurrentState().getCurrentThread().getNext().getData().getNickname());
            east.socket.close();
            west.socket.close();
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTiltedDeviceDoesNotSpinAndAShakeHasNoDirection() {
        final List<String> heard = new ArrayList<String>();
        SpinHelper helper = new SpinHelper(RuntimeEnvironment.getApplication(), new SpinHelper.OnSpinListener() {
            public void onOrientationChanged(float orientation) { }
            public void onReadyToSpin(boolean ready) { heard.add("ready " + ready); }
            public void onSpinStarted(int type) { heard.add("started " + type); }
            public void onSpinCompleted(int type, Float direction) { heard.add("completed " + type + " " + direction); }
            public void onLog(String tag) { }
        });
        helper.enable();
        // At tilt 45 the same rotation is ignored entirely; not even readiness is reported.
        spinTo(90, 45);
        assertTrue(heard.isEmpty());
        // Fourteen readings at twice gravity along x, then eight at rest with gravity along z,
        // make a shake, which starts and completes with a null direction.
        for (int i = 0; i < 14; i++)
            sense(accelerometer, 2 * SensorManager.GRAVITY_EARTH, 0, 0);
        for (int i = 0; i < 8; i++)
            sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
        assertEquals(List.of("started " + SpinHelper.TYPE_SHAKE, "completed " + SpinHelper.TYPE_SHAKE + " null"), heard);
        heard.clear();
        // Held flat, the same rotation reports ready, then starts and completes as type 1 with the
        // rest azimuth, 90.
        spinTo(90, 0);
        assertEquals(List.of("ready true", "started 1", "completed 1 90.0"), heard);
    }
}
