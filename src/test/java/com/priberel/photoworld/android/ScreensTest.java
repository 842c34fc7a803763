/*
 * Smoke tests for the app's screens and resource ids under Robolectric. One test checks that the
 * ids in d.R agree field by field with R. The other builds each screen through setup with a shared
 * intent that carries a message extra, then checks that a few views exist.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.priberel.photoworld.android.app.CentralActivity;
import com.priberel.photoworld.android.app.EditProfileActivity;
import com.priberel.photoworld.android.app.IntroActivity;
import com.priberel.photoworld.android.app.PreferenceActivity;
import com.priberel.photoworld.android.app.SetupActivity;
import com.priberel.photoworld.android.app.ViewMessageActivity;
import com.priberel.photoworld.android.app.ViewPhotoActivity;
import com.priberel.photoworld.android.app.debug.SpinDebugActivity;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void generatedResourceIdsAreTheOnesTheCodeWasBuiltWith() throws Exception {
        int n = 0;
        // For each nested class of d.R, the nested class of R with the same simple name is looked
        // up by binary name; a missing class or field throws, which fails the test.
        for (Class<?> type : com.priberel.photoworld.android.d.R.class.getClasses())
            for (Field f : type.getFields()) {
                Class<?> generated = Class.forName(R.class.getName() + "$" + type.getSimpleName());
                // The failure message names the nested class and field whose values differ.
                assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null),
                        generated.getField(f.getName()).getInt(null));
                n++;
            }
        // The count fixes the total number of fields checked, so a change in the number of d.R
        // fields fails the test as well.
        assertEquals(334, n);
    }

    @Test
    public void everyScreenInflates() throws Exception {
        Host host = new Host();
        host.createService();
        ProtocolBuffers.Message message = ProtocolBuffers.Message.newBuilder().setId(7)
                .setSender(ProtocolBuffers.ProfileData.newBuilder().setNickname("bob").setBio("hi"))
                .setMessage("Nice").setRating(4).setHasPhoto(true).build();
        // Every screen gets an intent with this "message" extra, so the screens that read one,
        // such as the message viewer, have a message to show.
        Intent withMessage = new Intent().putExtra("message", new ProtobufMessageParcel(message));
        Class<?>[] screens = { IntroActivity.class, SetupActivity.class, PreferenceActivity.class,
                EditProfileActivity.class, CentralActivity.class, ViewPhotoActivity.class,
                ViewMessageActivity.class, SpinDebugActivity.class };
        for (Class<?> screen : screens) {
            Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class),
                    new Intent(withMessage).setClass(host.app, screen)).setup().get();
            host.run();
            assertNotNull(screen.getSimpleName(), a.getWindow().getDecorView());
        }
        // With "menu-run" set, the intro screen must contain the FAQ view.
        Activity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(host.app, IntroActivity.class).putExtra("menu-run", true)).setup().get();
        host.run();
        assertNotNull(intro.findViewById(R.id.faq));
        Activity view = Robolectric.buildActivity(ViewMessageActivity.class,
                new Intent(withMessage).setClass(host.app, ViewMessageActivity.class)).setup().get();
        assertNotNull(view.findViewById(R.id.connection_status_text));
    }
}
