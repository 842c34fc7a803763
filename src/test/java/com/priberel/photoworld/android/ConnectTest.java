package com.priberel.photoworld.android;

import static org.junit.Assert.*;

import android.content.Context;

import com.priberel.photoworld.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void registeringLogsInAndTurnsIntoLogin() throws Exception {
        StandInServer server = new StandInServer(9718, 10);
        try {
            Host host = new Host();
            host.connect("alice", 3);
            assertEquals(9, Host.status(host.binder()));
            assertEquals(2, host.app.getSharedPreferences("service", Context.MODE_PRIVATE).getInt("login-mode", 0));
            host.service.destroy();
        } finally {
            server.stop();
        }
    }
}
