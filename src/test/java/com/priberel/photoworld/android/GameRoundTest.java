package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.ViewPhotoActivity;
import com.google.protobuf.ByteString;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameRoundTest {
    StandInServer server = new StandInServer(9718, 10);
    Host host;

    @After
    public void tearDown() {
        host.service.destroy();
        server.stop();
    }

    @Test
    public void aWholeRoundFromSpinToReply() throws Exception {
        host = new Host();
        GameActivity game = host.connect("alice", 3).get();
        final IConnectionService service = host.binder();

        Peer bob = new Peer();
        bob.register("bob", 53.5, 13.4);

        // Spin: a new thread, then the spin towards the north finds bob.
        service.requestSpin();
        assertTrue(host.runUntil(() -> thread(service) == UserThreadStatus.SPINNING, 10000));
        service.sendSpinResult(0.0);
        assertTrue(host.runUntil(() -> thread(service) == UserThreadStatus.WAITING_FOR_PEER, 10000));

        // Bob accepts and sends a photo.
        ProtocolBuffers.CurrentThreadUpdate asked;
        while ((asked = bob.next(ProtocolBuffers.CurrentThreadUpdate.class)).getStatus() != UserThreadStatus.CONFIRM_MAKING_PHOTO) { }
        assertEquals("alice", asked.getPrevious().getData().getNickname());
        bob.send(ProtocolBuffers.Success.newBuilder().setContext(asked.getThreadId()).build());
        assertTrue(host.runUntil(() -> thread(service) == UserThreadStatus.WAITING_FOR_PHOTO, 10000));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bob.send(ProtocolBuffers.PhotoResult.newBuilder().setContext(2).setThreadId(asked.getThreadId())
                .setPhoto(ByteString.copyFrom(jpeg.toByteArray())).build());

        // The photo opens, is loaded from the service, rated and answered.
        assertTrue(host.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 10000));
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), shown.getComponent().getClassName());
        ViewPhotoActivity view = Robolectric.buildActivity(ViewPhotoActivity.class, shown).setup().get();
        assertTrue(host.runUntil(() -> ((ImageView) view.findViewById(R.id.image)).getDrawable() != null, 10000));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        view.onKeyDown(KeyEvent.KEYCODE_BACK, back);  // the first Back shows the rating controls
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.info_overlay).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));  // its fade-in
        ((RatingBar) view.findViewById(R.id.photo_rating)).setRating(4);
        ((EditText) view.findViewById(R.id.photo_comment)).setText("Lovely");
        view.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        host.run();
        ProtocolBuffers.Message reply = bob.next(ProtocolBuffers.Message.class);
        assertEquals(4, reply.getRating());
        assertEquals("Lovely", reply.getMessage());
        assertEquals("alice", reply.getSender().getNickname());
        bob.socket.close();
    }

    static UserThreadStatus thread(IConnectionService service) {
        try {
            ProtocolBuffers.CurrentThreadUpdate t = service.getCurrentState().getCurrentThread();
            return t == null ? null : t.getStatus();
        } catch (android.os.RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
