/*
 * Turns the PhotoWorld API listener callbacks, made on whatever thread the API uses, into Android
 * Handler messages, so the handler's thread processes them in posting order. Each callback posts a
 * message whose what is one of the constants below. Its obj is the callback's argument, or nothing
 * for callbacks without one. The receiving handler has to switch on what and cast obj to the
 * matching type.
 */
package com.priberel.photoworld.android.service;

import android.os.Handler;

import com.priberel.photoworld.android.protocol.PhotoWorldAPI;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.google.protobuf.MessageLite;

/**
 * Translates the API callback method calls into a message queue for
 * processing by another thread.
 *
 */
public class APIEventSyncher implements PhotoWorldAPI.APIEventsListener {

    /**
     * Message what codes, one per listener callback. They must stay distinct because the receiving
     * handler tells events apart by this code alone.
     */
    public static final int AUTH_FAILED = 1;
    public static final int AUTHENTICATED = 2;
    public static final int READY = 3;
    public static final int CONNECTION_ESTABLISHED = 4;
    public static final int CONNECTION_FAILED = 5;
    public static final int CONNECTION_LOST = 6;
    public static final int SYSTEM_MESSAGE_RECEIVED = 7;
    public static final int UPDATE_CURRENT_THREAD = 8;
    public static final int NEW_MESSAGE_RECEIVED = 9;
    public static final int SEND_PHOTO_RESULT = 10;
    public static final int INCOMING_CMD_MESSAGE = 11;
    public static final int MESSAGES_RECEIVED = 12;
    public static final int UNREAD_MESSAGES_INFO = 13;
    public static final int THREAD_REQUEST_DENIED = 14;

    Handler mHandler;

    /**
     * Uses the constructing thread's Looper, so events are handled on whichever thread created
     * this syncher, and that thread must have a Looper.
     */
    public APIEventSyncher() {
        this.mHandler = new Handler();
    }

    /**
     * Lets the owner choose which thread handles events by passing in a handler bound to that
     * thread.
     */
    public APIEventSyncher(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void onAuthFailed(ProtocolBuffers.Error reason) {
        mHandler.sendMessage(mHandler.obtainMessage(AUTH_FAILED, reason));
    }

    @Override
    public void onAuthenticated() {
        // Empty messages carry no obj; the what code is the whole event.
        mHandler.sendEmptyMessage(AUTHENTICATED);
    }

    @Override
    public void onReady(ProtocolBuffers.CurrentThreadUpdate data) {
        mHandler.sendMessage(mHandler.obtainMessage(READY, data));
    }

    @Override
    public void onConnectionEstablished() {
        mHandler.sendEmptyMessage(CONNECTION_ESTABLISHED);
    }

    @Override
    public void onConnectionFailed() {
        mHandler.sendEmptyMessage(CONNECTION_FAILED);
    }

    @Override
    public void onConnectionLost(ProtocolBuffers.Disconnect data) {
        mHandler.sendMessage(mHandler.obtainMessage(CONNECTION_LOST, data));
    }

    @Override
    public void onSystemMessageReceived(ProtocolBuffers.SystemMessage message) {
        mHandler.sendMessage(mHandler.obtainMessage(SYSTEM_MESSAGE_RECEIVED, message));
    }

    @Override
    public void onCurrentThreadUpdated(ProtocolBuffers.CurrentThreadUpdate update) {
        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_CURRENT_THREAD, update));
    }

    @Override
    public void onNewMessageReceived(ProtocolBuffers.Message message) {
        mHandler.sendMessage(mHandler.obtainMessage(NEW_MESSAGE_RECEIVED, message));
    }

    @Override
    public void onSendPhotoResult(boolean success, Object data) {
        // Two values are packed into one obj as Object[]{Boolean success, data}. The receiver must
        // read index 0 as a Boolean and index 1 as the payload.
        mHandler.sendMessage(mHandler.obtainMessage(
                SEND_PHOTO_RESULT, new Object[]{success, data}));
    }

    @Override
    public void onProtobufMessageReceived(MessageLite msg) {
        // obj is typed only as MessageLite, so the receiver has to check its concrete class before
        // using it.
        mHandler.sendMessage(mHandler.obtainMessage(
                INCOMING_CMD_MESSAGE, msg));
    }

    @Override
    public void onMessagesReceived(ProtocolBuffers.MessageSet messages) {
        mHandler.sendMessage(mHandler.obtainMessage(
                MESSAGES_RECEIVED, messages));
    }

    @Override
    public void onUnreadMessagesAvailable(ProtocolBuffers.MessageSet unreadMessages) {
        mHandler.sendMessage(mHandler.obtainMessage(
                UNREAD_MESSAGES_INFO, unreadMessages));
    }

    @Override
    public void onThreadRequestDenied(ProtocolBuffers.Error error) {
        mHandler.sendMessage(mHandler.obtainMessage(
                THREAD_REQUEST_DENIED, error));
    }


}
