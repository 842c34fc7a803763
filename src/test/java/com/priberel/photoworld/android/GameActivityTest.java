package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void firstStartBindsTheServiceAndShowsTheIntro() throws Exception {
        Host host = new Host();
        host.createService();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        host.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_status_overlay).getVisibility());
        assertEquals(IntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
