package com.priberel.photoworld.android;

import static org.junit.Assert.*;

import android.content.Context;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    StandInServer server;
    Host host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(9718, 10);
        host = new Host().server(9718);
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("intro-done", true).commit();
    }

    @After
    public void tearDown() {
        host.service.destroy();
        server.stop();
    }

    @Test
    public void registeringLogsInAndTurnsIntoLogin() throws Exception {
        host.app.getSharedPreferences("service", Context.MODE_PRIVATE).edit()
                .putInt("login-mode", 3).putString("username", "alice").putString("password", "pw").commit();
        final IConnectionService service = IConnectionService.Stub.asInterface(host.createService().onBind(null));
        Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(host.runUntil(() -> status(service) == 9, 10000));
        assertEquals(2, host.app.getSharedPreferences("service", Context.MODE_PRIVATE).getInt("login-mode", 0));
    }

    static int status(IConnectionService service) {
        try {
            return service.getCurrentState().getConnectionStatus();
        } catch (android.os.RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
