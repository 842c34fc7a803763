/*
 * Tests one photo round from the spinning side. The app's user, alice, spins, and a second socket
 * client, bob, accepts and sends a photo through a StandInServer. receivePhoto drives the whole
 * exchange by waiting on the service's thread status at each step. It then builds the
 * ViewPhotoActivity that the game started and waits until the photo has loaded. Each test then
 * works on that activity and closes bob's socket. tearDown destroys the service and stops the
 * server.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameRoundTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server on port 9718, the
     * port that Peer and Host's debug server both use.
     */
    StandInServer server = new StandInServer(9718, 10);
    /**
     * Set by receivePhoto; tearDown uses it, so every test has to reach receivePhoto.
     */
    Host host;

    @After
    public void tearDown() {
        host.service.destroy();
        server.stop();
    }

    /**
     * Kept as a field so that each test can close bob's socket, which also ends his reader thread.
     */
    Peer bob;

    /** Alice spins towards bob, who accepts and sends a photo; it opens and loads. */
    private ViewPhotoActivity receivePhoto() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40×30 bitmap, compressed as JPEG at quality 90, gives bytes that decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ViewPhotoActivity view = receivePhoto(jpeg.toByteArray());
        assertNotNull(((ImageView) view.findViewById(R.id.image)).getDrawable());
        return view;
    }

    /** As receivePhoto, with the given bytes as bob's photo; returns once loading has ended. */
    private ViewPhotoActivity receivePhoto(byte[] photo) throws Exception {
        bob = new Peer();
        // Bob stands at 53.5, 13.4. That is north of the 52.52, 13.405 fix Host gives alice's
        // device. He registers before alice connects.
        bob.register("bob", 53.5, 13.4);
        host = new Host();
        GameActivity game = host.connect("alice", 3).get();
        // Fetched once; the wait conditions below capture it, so it must be effectively final.
        final IConnectionService service = host.binder();

        // Spin: the server hands alice a thread, then the spin towards the north finds bob.
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.SPINNING, 10000));
        service.sendSpinResult(0.0);
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.WAITING_FOR_PEER, 10000));

        // Bob accepts and sends a photo.
        ProtocolBuffers.CurrentThreadUpdate asked;
        // Skips earlier thread updates. Each next call waits up to 10 s and throws AssertionError
        // if none of the right type arrives.
        while ((asked = bob.next(ProtocolBuffers.CurrentThreadUpdate.class)).getStatus() != UserThreadStatus.CONFIRM_MAKING_PHOTO) { }
        assertEquals("alice", asked.getPrevious().getData().getNickname());
        // The Success reply carries the thread id as its context, which is how bob accepts.
        bob.send(ProtocolBuffers.Success.newBuilder().setContext(asked.getThreadId()).build());
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.WAITING_FOR_PHOTO, 10000));
        bob.send(ProtocolBuffers.PhotoResult.newBuilder().setContext(2).setThreadId(asked.getThreadId())
                .setPhoto(ByteString.copyFrom(photo)).build());

        // The photo opens and is loaded from the service.
        assertTrue(host.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 10000));
        // Takes the intent that the wait above only peeked at.
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), shown.getComponent().getClassName());
        // Built from the game's own intent, so it loads the photo through the service, as the
        // started screen would.
        ViewPhotoActivity view = Robolectric.buildActivity(ViewPhotoActivity.class, shown).setup().get();
        assertTrue(host.runUntil(() -> view.findViewById(R.id.image).getVisibility() == android.view.View.VISIBLE, 10000));
        // Once the photo is loaded, the thread is expected to be gone.
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.REMOVED_OR_NONE, 10000));
        return view;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // decodes as a device does
    public void aPhotoThatCannotBeDecodedOpensWithoutAnImage() throws Exception {
        ViewPhotoActivity view = receivePhoto("not a photo".getBytes());
        // The screen still opens. Its drawable is a BitmapDrawable with a null bitmap, because the
        // bytes cannot be decoded in native graphics mode.
        assertNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap());
        bob.socket.close();
    }

    @Test
    public void aWholeRoundFromSpinToReply() throws Exception {
        ViewPhotoActivity view = receivePhoto();
        // The same ACTION_DOWN event is reused for both presses.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        view.onKeyDown(KeyEvent.KEYCODE_BACK, back);  // the first Back shows the rating controls
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.info_overlay).getVisibility());
        // Without idling the main looper through the animation, the rating controls would be set
        // while still fading in.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));  // its fade-in
        ((RatingBar) view.findViewById(R.id.photo_rating)).setRating(4);
        ((EditText) view.findViewById(R.id.photo_comment)).setText("Lovely");
        // The second Back sends the rating and the comment.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Runs the queued work so that the reply goes out over the connection before bob reads.
        host.run();
        ProtocolBuffers.Message reply = bob.next(ProtocolBuffers.Message.class);
        assertEquals(4, reply.getRating());
        assertEquals("Lovely", reply.getMessage());
        assertEquals("alice", reply.getSender().getNickname());
        bob.socket.close();
    }

    @Test
    public void aReceivedPhotoIsSharedSavedOpenedAndReported() throws Exception {
        // Saving, viewing and the later title lookup all go to the in-memory Gallery instead of a
        // real media store.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ViewPhotoActivity view = receivePhoto();
        Menu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);

        shadowOf(view).clickMenuItem(Menu.FIRST + 4);  // share
        // Share starts a chooser; the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream's path must point to a file that was actually written.
        assertTrue(new java.io.File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        shadowOf(view).clickMenuItem(Menu.FIRST + 1);  // save to the gallery
        assertEquals(view.getString(R.string.saved_to_store_success), ShadowToast.getTextOfLatestToast());
        // After a successful save, the save item is hidden.
        assertFalse(menu.findItem(Menu.FIRST + 1).isVisible());
        shadowOf(view).clickMenuItem(Menu.FIRST + 3);  // view externally
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened URI is one that Gallery.insert returned, under the media authority.
        assertEquals(MediaStore.AUTHORITY, open.getData().getAuthority());

        // Opened again, the photo is known to be in the gallery.
        ViewPhotoActivity again = Robolectric.buildActivity(ViewPhotoActivity.class, view.getIntent()).setup().get();
        Menu menu2 = new RoboMenu(again);
        again.onCreateOptionsMenu(menu2);
        assertTrue(menu2.findItem(Menu.FIRST + 3).isVisible());

        // Report is clicked on the first screen, after the second one has been built.
        shadowOf(view).clickMenuItem(Menu.FIRST);  // report
        assertEquals(view.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        bob.socket.close();
    }
}
