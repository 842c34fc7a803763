/*
 * Tests the round from the photographer's side. Ida, the app's user, is asked for a photo, and
 * bob, who stands south of her at 52.0, spins north towards her. setUp gets the thread to
 * CONFIRM_MAKING_PHOTO on ida's side and WAITING_FOR_PEER on bob's. acceptAndReturnFromCamera
 * plays the camera app. It takes the capture intent, stops the game, writes the given bytes to the
 * output URI, returns RESULT_OK and restarts the game, whose map then uploads. Tests follow the
 * upload, bad photo files, replies notified live or at the next login, and refusal. tearDown
 * closes bob's socket, destroys the service and stops the server.
 */
package com.priberel.photoworld.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.ViewMessageActivity;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.protocol.ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus;
import com.priberel.photoworld.android.service.IConnectionService;
import com.priberel.photoworld.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** The app's user is the one asked for a photo; bob spins towards them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotographerTest {
    StandInServer server;
    Host host;
    ActivityController<GameActivity> game;
    IConnectionService service;
    Peer bob;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(9718, 10);
        host = new Host();
        game = host.connect("ida", 3);
        service = host.binder();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        bob = new Peer();
        bob.register("bob", 52.0, 13.405);
        // The first update bob gets is skipped; the thread id is taken from the second.
        bob.next(ProtocolBuffers.CurrentThreadUpdate.class);
        long thread = bob.next(ProtocolBuffers.CurrentThreadUpdate.class).getThreadId();
        // Direction 0 points north, from bob at 52.0 towards ida's fix at 52.52.
        bob.send(ProtocolBuffers.SpinResult.newBuilder().setThreadId(thread).setDirection(0).build());
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.CONFIRM_MAKING_PHOTO, 10000));
        assertEquals("ida", bobsNext(UserThreadStatus.WAITING_FOR_PEER).getNext().getData().getNickname());
    }

    @After
    public void tearDown() throws Exception {
        bob.socket.close();
        host.service.destroy();
        server.stop();
    }

    private ProtocolBuffers.CurrentThreadUpdate bobsNext(UserThreadStatus status) throws InterruptedException {
        ProtocolBuffers.CurrentThreadUpdate u;
        // Throws AssertionError if the status never comes, because each next waits at most 10 s.
        while ((u = bob.next(ProtocolBuffers.CurrentThreadUpdate.class)).getStatus() != status) { }
        return u;
    }

    /** Accepts, makes the photo with the camera and returns to the map, which sends it. */
    private ProtocolBuffers.Message acceptAndPhotograph() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1024×768 source, so the scaling can be checked after upload.
        Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        acceptAndReturnFromCamera(jpeg.toByteArray());
        // The Message bob receives once the map has sent the photo.
        return bob.next(ProtocolBuffers.Message.class);
    }

    /** Accepts and returns to the map from the camera, which wrote the photo where it was asked to. */
    private void acceptAndReturnFromCamera(byte[] photo) throws Exception {
        // Accepting the request.
        service.continueCurrentThread();
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.MAKING_PHOTO, 10000));
        // The extra run lets the game react to the new status and start the camera.
        host.run();
        assertNotNull(shadowOf(notifications).getNotification(3));  // make the photo

        // The camera (another app) writes its photo where it was asked to.
        Intent camera = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Pausing and stopping models leaving the game for the camera app.
        game.pause().stop();
        // The stream is closed before the result is delivered, so the whole photo is on disk when
        // the game reads it.
        try (OutputStream out = host.app.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // The result carries no data; the game reads the photo from the URI it gave the camera.
        shadowOf(game.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        game.restart().resume();  // restart starts it too
        host.run();
    }

    @Test
    public void acceptingOpensTheCameraAndTheScaledPhotoReachesTheSpinner() throws Exception {
        assertNotNull(shadowOf(notifications).getNotification(2));  // asked to make a photo
        ProtocolBuffers.Message photo = acceptAndPhotograph();
        assertTrue(photo.getHasPhoto());
        assertEquals("ida", photo.getSender().getNickname());
        // Bob asks for the photo by its message id and gets the JPEG back.
        bob.send(ProtocolBuffers.Photo.newBuilder().setMessageId(photo.getId()).build());
        byte[] jpeg = bob.next(ProtocolBuffers.Photo.class).getData().toByteArray();
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The photo was scaled down to a height of 320: 1024 × 320 / 768 ≈ 426.7, and the test
        // expects 427.
        assertEquals(427, sent.getWidth());
        assertEquals(320, sent.getHeight());
        String thanks = game.get().getString(R.string.spin_now_title_continue);
        // Once the upload ends, the bubble's text starts with the continue title.
        assertTrue(host.runUntil(() -> Host.bubbleText(game.get()).startsWith(thanks), 10000));
    }

    @Test
    public void aPhotoThatCannotBeReadShowsAnErrorAndTheCameraOpensAgain() throws Exception {
        // Bytes that are not an image end in the bubble's preprocessing error. Its button reopens
        // the camera.
        acceptAndReturnFromCamera("not a photo".getBytes());
        assertTrue(Host.bubbleText(game.get()).contains(game.get().getString(R.string.uploading_preprocess_error)));
        Host.tapBubbleButton(game.get());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(game.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aPhotoResultWhoseFileIsGoneEndsTheUploadAndTheCameraOpensAgain() throws Exception {
        service.continueCurrentThread();
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.MAKING_PHOTO, 10000));
        host.run();
        // Consumed here, so the check at the end sees only the camera opened again.
        shadowOf(game.get()).getNextStartedActivityForResult();  // the camera, left open
        // With the exchange file deleted, the photo result that follows finds nothing to read.
        OurContentProvider.deleteUploadExchangeFile(host.app);
        service.sendPhotoResult(null);
        host.run();
        Host.tapBubbleButton(game.get());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(game.get()).getNextStartedActivityForResult().intent.getAction());
    }

    /** The notification of a user message: the one whose intent opens a message screen, or null. */
    private android.app.Notification replyNotification() {
        // Only a notification for a user message has a content intent with an action; the first
        // such one is returned.
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getAction() != null)
                .findFirst().orElse(null);
    }

    @Test
    public void theSpinnersReplyIsNotifiedShownAndAnswered() throws Exception {
        ProtocolBuffers.Message photo = acceptAndPhotograph();
        // Bob replies to the photo's message id with text and a rating of 5.
        bob.send(ProtocolBuffers.SendMessage.newBuilder().setResponseTo(photo.getId()).setText("Thanks!").setRating(5).build());
        assertTrue(host.runUntil(() -> replyNotification() != null, 10000));
        android.app.Notification n = replyNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Built from the notification's own intent, as tapping it would do.
        Activity view = org.robolectric.Robolectric.buildActivity(ViewMessageActivity.class, open).setup().get();
        host.run();
        assertEquals("Thanks!", ((android.widget.EditText) view.findViewById(R.id.message_text)).getText().toString());
        assertEquals("bob", ((android.widget.TextView) view.findViewById(R.id.guest_name)).getText().toString());
        assertTrue(((android.widget.TextView) view.findViewById(R.id.rating_info)).getText().toString().contains("5"));

        // This first click comes before any response text is set. Only the second click, with
        // text, is expected to finish the screen and send.
        view.findViewById(R.id.send_response_button).performClick();
        ((android.widget.EditText) view.findViewById(R.id.response_text)).setText("You are welcome");
        view.findViewById(R.id.send_response_button).performClick();
        assertTrue(view.isFinishing());
        assertEquals("You are welcome", bob.next(ProtocolBuffers.Message.class).getMessage());
    }

    @Test
    public void aReplyThatCameWhileAwayIsFetchedAtTheNextLogin() throws Exception {
        ProtocolBuffers.Message photo = acceptAndPhotograph();
        // After the upload, ida's thread returns to SPINNING.
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.SPINNING, 10000));
        // The test expects status 1 once the service has stopped.
        service.stopService();
        assertTrue(host.runUntil(() -> Host.status(service) == 1, 10000));
        bob.send(ProtocolBuffers.SendMessage.newBuilder().setResponseTo(photo.getId()).setText("Seen it").build());
        // The answered ping gives the server time to take the SendMessage before the check that
        // nothing was notified while ida was away.
        bob.send(ProtocolBuffers.Ping.newBuilder().build());
        bob.next(ProtocolBuffers.Ping.class);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // StartRecorder records this start, and Host.run delivers it to the service, which logs in
        // again.
        host.app.startService(new Intent(host.app, com.priberel.photoworld.android.service.ConnectionService.class));
        assertTrue(host.runUntil(() -> replyNotification() != null, 10000));
        // The first time the reply is shown, it plays a sound.
        assertNotNull(replyNotification().sound);

        // Seen now, so the next login shows it again without a sound.
        service.stopService();
        assertTrue(host.runUntil(() -> Host.status(service) == 1, 10000));
        host.app.startService(new Intent(host.app, com.priberel.photoworld.android.service.ConnectionService.class));
        assertTrue(host.runUntil(() -> replyNotification() != null, 10000));
        assertNull(replyNotification().sound);
    }

    @Test
    public void refusingLeavesTheThreadAndTheSpinnerLooksOn() throws Exception {
        // Refusing the request leaves the thread.
        service.leaveCurrentThread();
        assertTrue(host.runUntil(() -> Host.thread(service) == UserThreadStatus.REMOVED_OR_NONE, 10000));
        // Bob's WAITING_FOR_PEER update then names no next user.
        assertFalse(bobsNext(UserThreadStatus.WAITING_FOR_PEER).hasNext());
        // The notification asking for a photo is removed.
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
