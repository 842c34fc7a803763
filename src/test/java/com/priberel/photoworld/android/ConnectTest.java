/*
 * Robolectric tests of the connection service against StandInServer: registration turning into
 * login, the overlay's status text, a notification while the map is closed, start on boot, the
 * distorted position other players see, retry delays, waiting for connectivity and the server
 * registry. Peer acts as a second client on the same server, sending and reading ProtocolBuffers
 * messages. Waits go through Host.runUntil or the local waitFor, which sleeps real time between
 * looper steps; scheduled reads the retry delays back from the log.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.protocol.IServerChoiceUtil;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.protocol.ServerChoiceUtil;
import com.priberel.photoworld.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void registeringLogsInAndTurnsIntoLogin() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Host host = new Host();
            // Connects with mode 3; afterwards the stored login mode must read 2, so the service
            // rewrote the preference after the first login.
            host.connect("alice", 3);
            assertEquals(9, Host.status(host.binder()));
            assertEquals(2, host.app.getSharedPreferences("service", Context.MODE_PRIVATE).getInt("login-mode", 0));
            host.service.destroy();
            // After destroy, no registered receiver may still listen for ACTION_SCREEN_OFF.
            assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                    .noneMatch(r -> r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));
        } finally {
            server.stop();
        }
    }

    /** The overlay's status line as drawn: the text of the switcher's visible child. */
    private static String statusLine(GameActivity game) {
        // A TextSwitcher keeps two TextViews and shows one of them, so the visible child holds the
        // current text while the hidden one keeps the previous text. With neither visible, the
        // result is null and the runUntil conditions that compare it stay false.
        TextSwitcher line = game.findViewById(R.id.connection_status_text2);
        for (int i = 0; i < line.getChildCount(); i++)
            if (line.getChildAt(i).getVisibility() == View.VISIBLE)
                return ((TextView) line.getChildAt(i)).getText().toString();
        return null;
    }

    @Test
    public void theOverlayShowsTheTextOfEachStatusInTurn() throws Exception {
        Host host = new Host();
        GameActivity game = host.start("olive", 3).get();
        // No server exists yet, so the first text expected is reconnection_scheduled.
        assertTrue(host.runUntil(() -> game.getString(R.string.reconnection_scheduled).equals(statusLine(game)), 5000));
        StandInServer server = new StandInServer(9718, 10);
        try {
            // Both checks must run inside this block; once the lock is released, the login can be
            // answered and the status and its text move on.
            synchronized (server) {  // connected, but the server has not answered the login yet
                assertTrue(host.runUntil(() -> Host.status(host.binder()) == 7, 10000));
                assertEquals(game.getString(R.string.connected_now_auth), statusLine(game));
            }
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void theServersImportantShutdownNoticeIsNotifiedWhileTheMapIsClosed() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        Host host = new Host();
        // The activity is paused and stopped before the server goes away, so the service has no
        // open map to show the message in.
        host.connect("sid", 3).pause().stop();
        server.stop();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(1) != null, 10000));  // system message
        host.service.destroy();
    }

    @Test
    public void afterBootTheStoredLoginConnects() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Peer account = new Peer();
            // The account is registered through a Peer first, so the stored login for "bea" names
            // an account the server knows.
            account.register("bea", 52.52, 13.405);
            account.socket.close();
            Host host = new Host().server();
            host.app.getSharedPreferences("service", Context.MODE_PRIVATE).edit().putInt("login-mode", 2)
                    .putString("username", "bea").putString("password", "pw").commit();
            host.createService();
            // The receiver is called directly with the boot action, the only action it reacts to.
            new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertTrue(host.runUntil(() -> Host.status(host.binder()) == 9, 10000));
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDistortedPositionIsWhatOthersSee() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Host host = new Host();
            // With "distort-position" set to "1000", the position bob receives must lie between
            // 499 and 1501 m from 52.52, 13.405, the point the test measures from as dora's real
            // position.
            host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("distort-position", "1000").commit();
            host.connect("dora", 3);
            Peer bob = new Peer();
            bob.register("bob", 52.0, 13.0);
            // The first CurrentThreadUpdate is discarded; the thread id comes from the second, and
            // bob's spin result names that thread.
            bob.next(ProtocolBuffers.CurrentThreadUpdate.class);
            long thread = bob.next(ProtocolBuffers.CurrentThreadUpdate.class).getThreadId();
            bob.send(ProtocolBuffers.SpinResult.newBuilder().setThreadId(thread).build());
            ProtocolBuffers.CurrentThreadUpdate asked;
            // Reads updates until one carries a next entry, whose data holds the position bob sees
            // for the other player.
            while (!(asked = bob.next(ProtocolBuffers.CurrentThreadUpdate.class)).hasNext()) { }
            float[] distance = new float[1];
            Location.distanceBetween(52.52, 13.405, asked.getNext().getData().getLat(),
                    asked.getNext().getData().getLong(), distance);
            assertTrue(distance[0] + " m", distance[0] >= 499 && distance[0] <= 1501);
            bob.socket.close();
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    /** Lets time pass a second at a time, the network answering in between. */
    private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each round advances the looper by 200 ms of virtual time, so seconds * 5 rounds cover
        // the given seconds; for 60 that is 300 rounds with at least 12 s of real sleep. The
        // condition is checked once more after the last round.
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(40);
        }
        return condition.getAsBoolean();
    }

    private static List<String> scheduled() {
        List<String> delays = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhotoWorld"))
            if (item.msg.startsWith("Schedule new connection attempt in "))
                delays.add(item.msg.replaceAll("\\D", ""));
        return delays;
    }

    @Test
    public void aDroppedConnectionIsRetriedWithGrowingDelaysUntilTheServerIsBack() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        Host host = new Host();
        host.connect("bert", 3);
        server.stop();
        // After the server stops, the test waits for four scheduled attempts; the first delay is
        // left out, and the next three must be 1, 4 and 11.
        assertTrue(waitFor(() -> scheduled().size() == 4, 60));
        assertEquals(List.of("1", "4", "11"), scheduled().subList(1, 4));
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders())  // one listener each, however many attempts
            assertTrue(provider, shadowOf(lm).getLocationUpdateListeners(provider).size() <= 1);
        // The new server is built with the same arguments, and the service must reach it by
        // retrying on its own.
        server = new StandInServer(9718, 10);
        try {
            Peer account = new Peer();  // the new server's account for bert
            account.register("bert", 52.52, 13.405);
            account.socket.close();
            assertTrue(waitFor(() -> Host.status(host.binder()) == 9, 60));
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutConnectivityTheServiceWaitsAndThenConnects() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Host host = new Host();
            ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network leaves the service at status 3 until the CONNECTIVITY_ACTION
            // broadcast below.
            shadowOf(cm).setActiveNetworkInfo(null);
            host.start("carl", 3);
            host.run();
            assertEquals(3, Host.status(host.binder()));
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(host.runUntil(() -> Host.status(host.binder()) == 9, 10000));
            host.service.destroy();
        } finally {
            server.stop();
        }
    }

    private static String[] choose(ServerChoiceUtil registry) {
        // A one-element array lets the anonymous callback hand its result out. The loop idles the
        // looper up to 100 times with 20 ms sleeps, about 2 s of real time, and the result stays
        // null if neither callback ran.
        final String[] result = new String[1];
        registry.getCurrentServer(new IServerChoiceUtil.OnGetServerResult() {
            public void onReady(String host, Integer port) { result[0] = host; }
            public void onError(boolean isDowntime) { result[0] = isDowntime ? "downtime" : "error"; }
        });
        for (int i = 0; i < 100 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        return result;
    }

    @Test
    public void theRegistryIsTriedByPriorityAndAnnouncesDowntime() throws Exception {
        File list = File.createTempFile("registry", ".txt");
        // The file mixes a comment, a blank line, two prioritised servers and a malformed line.
        // high.example with 10 must come first; flagging it returns true and low.example follows;
        // flagging low.example returns false.
        Files.writeString(list.toPath(), "# servers\n\n5 low.example\n10 high.example\nnot a line\n");
        ServerChoiceUtil registry = new ServerChoiceUtil(list.toURI().toString());
        assertEquals("high.example", choose(registry)[0]);
        assertTrue(registry.flagCurrentServerFailed());
        assertEquals("low.example", choose(registry)[0]);
        assertFalse(registry.flagCurrentServerFailed());

        // A "!" line must make the same registry report downtime although a server is still
        // listed, and a file with only a comment must report an error.
        Files.writeString(list.toPath(), "10 high.example\n! maintenance\n");
        assertEquals("downtime", choose(registry)[0]);
        Files.writeString(list.toPath(), "# nothing\n");
        assertEquals("error", choose(new ServerChoiceUtil(list.toURI().toString()))[0]);
        // The temporary file is removed only when every assertion above passed.
        list.delete();
    }
}
