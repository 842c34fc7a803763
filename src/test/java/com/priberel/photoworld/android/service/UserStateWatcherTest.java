/*
 * Checks UserStateWatcher under Robolectric: a bound screen makes its state FOREGROUND at once,
 * but the listener hears of it only after five seconds of main-looper time. Unbinding then gives
 * BUSY, and a screen-off broadcast followed by more looper time leads the listener to BACKGROUND.
 * A main-activity-gone notice after a connect gives BACKGROUND.
 */
package com.priberel.photoworld.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.priberel.photoworld.android.protocol.ProtocolBuffers.UserState.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UserStateWatcherTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userStateFollowsTheBoundScreensAndTheScreenAfterItsDelay() {
        // A one-slot array is used because the lambda may only capture effectively final locals;
        // the slot stays null until the listener first runs.
        final State[] reported = new State[1];
        UserStateWatcher watcher = new UserStateWatcher(context);
        watcher.setOnUserStateListener(state -> reported[0] = state);
        watcher.notifyActivityConnected(true);
        assertEquals(State.FOREGROUND, watcher.getState());
        assertNull(reported[0]);
        // Runs the main looper's tasks that fall due within the next five seconds, which is what
        // delivers the delayed report to the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(State.FOREGROUND, reported[0]);
        watcher.notifyActivityConnected(false);
        assertEquals(State.BUSY, watcher.getState());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(State.BACKGROUND, reported[0]);
    }

    @Test
    public void theMainScreenLeavingAloneLeavesTheUserInTheBackground() {
        UserStateWatcher watcher = new UserStateWatcher(context);
        watcher.notifyActivityConnected(true);
        watcher.notifyMainActivityGone();
        assertEquals(State.BACKGROUND, watcher.getState());
    }

}
