/*
 * Builds and posts the status-bar notifications for server system messages, game-thread turns and
 * incoming user messages. Alerts follow preferences in the private app SharedPreferences:
 * vibration, plus a ringtone while in the background or a notification tone while in the
 * foreground, as set through setIsInForeground. Notifications come from makeTransient,
 * makeStateful or a plain constructor. Each gets its title, text and tap intent from
 * withLatestEventInfo and is posted under an id: fixed codes for system and thread notifications,
 * and 100 plus the message id for user messages.
 */
package com.priberel.photoworld.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.PreferenceActivity;
import com.priberel.photoworld.android.app.ViewMessageActivity;
import com.priberel.photoworld.android.app.ViewPhotoActivity;
import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;

public class NotificationUtil {

    Context mContext;
    /**
     * Chooses the alert sound in makeTransient: the ringtone when false, the notification tone
     * when true.
     */
    boolean mIsInForeground;
    NotificationManager mNotificationManager;

    private final static int DEFAULT_INTENT_FLAGS =
        Intent.FLAG_ACTIVITY_CLEAR_TOP;
    /**
     * Notification ids. Because system and thread notifications use fixed codes, each new one
     * replaces the last. User messages use CODE_MSG_START plus the message id, so each keeps its
     * own entry; for example, message 7 posts under 107, clear of the fixed codes 1 to 4.
     */
    private static final int CODE_SYSTEM_MESSAGE = 1;
    private static final int CODE_ASKED_TO_MAKE_PHOTO = 2;
    private static final int CODE_MAKING_PHOTO = 3;
    private static final int CODE_HAS_TO_SPIN = 4;
    private static final int CODE_MSG_START = 100;


    /*****************************************************************
     * Preferences
     *****************************************************************/

    private final SharedPreferences getPrefs() {
        // Preferences are read fresh for every notification, so a changed setting takes effect on
        // the next notification.
        return mContext.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private final boolean shouldVibrate() {
        // Vibration stays on unless the preference is stored as false.
        return getPrefs().getBoolean(
                "vibrate",
                true
        );
    }

    private final Uri getRingtone() {
        return Uri.parse(
                getPrefs().getString(
                    "ringtone-uri",
                    PreferenceActivity.RINGTONE_URI_DEFAULT)
        );
    }

    private final Uri getNotificationTone() {
        return Uri.parse(
                getPrefs().getString(
                    "notification-tone-uri",
                    PreferenceActivity.NOTIFICATION_URI_DEFAULT)
        );
    }

    /*****************************************************************
     * Maintenance
     *****************************************************************/

    public NotificationUtil(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        mIsInForeground = false;
    }

    public void setIsInForeground(boolean isForeground) {
        mIsInForeground = isForeground;
    }

    /*****************************************************************
     * Notification helpers
     *****************************************************************/

    private Notification makeTransient(int icon, CharSequence ticker, boolean doAlert) {
        // Without doAlert, the sound stays unset and defaults stays 0, so the notification appears
        // without sound or vibration.
        Notification n = new Notification(icon, ticker, System.currentTimeMillis());
        if (doAlert) {
            if (!mIsInForeground)
                n.sound = getRingtone();
            else
                n.sound = getNotificationTone();
            // All defaults except the sound, which is set explicitly above.
            n.defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
            // DEFAULT_ALL includes DEFAULT_VIBRATE, so this XOR always clears that bit.
            // DEFAULT_ALL minus sound is vibrate plus lights, and removing vibrate leaves lights
            // as the only default.
            if (!shouldVibrate())
                n.defaults ^= Notification.DEFAULT_VIBRATE;
        }
        // These flags are ORed in on both paths, so even a silent transient notification is marked
        // ongoing.
        n.flags |= Notification.FLAG_ONGOING_EVENT
                |  Notification.FLAG_SHOW_LIGHTS
                |  Notification.FLAG_ONLY_ALERT_ONCE; // Sound and vibrate only once
        return n;
    }

    private Notification makeStateful(int icon, CharSequence ticker) {
        Notification n = new Notification(icon, ticker, System.currentTimeMillis());
        // Always uses the notification tone, whatever the foreground state, and leaves defaults at
        // 0, so there is no vibration. The flags are assigned outright rather than ORed in.
        n.sound = getNotificationTone();
        n.flags = Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_SHOW_LIGHTS;
        return n;
    }

    /** The notification with its expanded title, text and intent set, as one built anew from it. */
    private Notification withLatestEventInfo(Notification n, CharSequence title, CharSequence text,
            PendingIntent intent) {
        // Returns a new object instead of changing n. Callers must reassign n, and any later flag
        // or sound change must be made on the returned notification.
        return Notification.Builder.recoverBuilder(mContext, n).setContentTitle(title)
                .setContentText(text).setContentIntent(intent).build();
    }

    /*****************************************************************
     * Notifications: APP state related
     *****************************************************************/

    public void notifyNewSystemMessage(ProtocolBuffers.SystemMessage message) {
        String title = message.getTitle();
        // A missing or empty title falls back to fixed text, which then serves as both the ticker
        // and the expanded title.
        if (title == null || title.equals(""))
            title = "Message from server";
        // Built without sound, vibration or the ongoing flag, unlike the two helpers. Posting
        // under CODE_SYSTEM_MESSAGE replaces any earlier system message notification.
        Notification n = new Notification(
                R.drawable.stat_notify_photo_received,
                title,
                System.currentTimeMillis());
        PendingIntent i = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, GameActivity.class),
                DEFAULT_INTENT_FLAGS);
        n = withLatestEventInfo(n, title, message.getMessage(), i);
        mNotificationManager.notify(CODE_SYSTEM_MESSAGE, n);
    }

    /*****************************************************************
     * Notifications: Thread-related
     *****************************************************************/

    public void clearCurrentThreadRelated() {
        // Cancels the three thread slots. Because the ids are fixed, each cancel removes whatever
        // was last posted in that slot.
        mNotificationManager.cancel(CODE_ASKED_TO_MAKE_PHOTO);
        mNotificationManager.cancel(CODE_HAS_TO_SPIN);
        mNotificationManager.cancel(CODE_MAKING_PHOTO);

    }

    public void notifyAskedToMakePhoto(ProtocolBuffers.CurrentThreadUpdate data) {
        // The nickname comes from the previous entry of the update and fills the format string's
        // placeholder.
        String text = String.format(
                (String)mContext.getText(R.string.notify_make_photo_confirm_msg),
                data.getPrevious().getData().getNickname());

        // Ask the user to confirm, with an alert.
        Notification n = makeTransient(
                R.drawable.stat_notify_make_photo,
                text, true);
        PendingIntent i = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, GameActivity.class), DEFAULT_INTENT_FLAGS);
        n = withLatestEventInfo(n, mContext.getText(R.string.notify_title_generic), text, i);
        // Unlike the other thread notifications, this one does not clear the rest first. It alerts
        // with a sound chosen by the foreground state.
        mNotificationManager.notify(CODE_ASKED_TO_MAKE_PHOTO, n);
    }

    public void notifyHasToMakePhoto(ProtocolBuffers.CurrentThreadUpdate data) {
        // Clear other thread notifications.
        clearCurrentThreadRelated();

        // Tell the user he has to make a photo, without making any noise.
        String text;
        boolean doAlert;
        int icon;
        // doAlert is fixed at false, so this notification is posted silently. The clearing above
        // also removes any pending ask-to-make-photo notification.
        doAlert = false;
        text = String.format(
                (String)mContext.getText(R.string.notify_make_photo_msg),
                data.getPrevious().getData().getNickname());
        icon = R.drawable.stat_notify_make_photo;
        Notification n2 = makeTransient(
                icon,
                text, doAlert);
        PendingIntent i2 = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, GameActivity.class),
                DEFAULT_INTENT_FLAGS);
        n2 = withLatestEventInfo(n2, mContext.getText(R.string.notify_title_generic), text, i2);
        mNotificationManager.notify(CODE_MAKING_PHOTO, n2);
    }

    /**
     * Three cases depend on the flag and the previous entry. Flagged uses the voluntary icon and
     * alerts. Unflagged with a previous entry uses the forced icon silently. Unflagged without one
     * uses the voluntary icon silently.
     */
    public void notifyHasToSpin(ProtocolBuffers.CurrentThreadUpdate data) {
        // Clear other thread notifications.
        clearCurrentThreadRelated();

        // Only alert when the update carries the flag.
        boolean flagged = data.hasFlag() && data.getFlag();

        String text = String.format(
                (String)mContext.getText(R.string.notify_spin_msg),
                data.getPrevious().getData().getNickname());

        // Tell the user his spinnitude.
        Notification n = makeTransient(
                (!flagged && data.hasPrevious()) ?
                    R.drawable.stat_notify_spin_forced :
                    R.drawable.stat_notify_spin_voluntarily,
                text, flagged);
        PendingIntent i = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, GameActivity.class),
                DEFAULT_INTENT_FLAGS);
        n = withLatestEventInfo(n, mContext.getText(R.string.notify_title_generic), text, i);
        mNotificationManager.notify(CODE_HAS_TO_SPIN, n);
    }

    /**
     * Builds an intent for the given message. The message id is tunneled
     * through the data url, so intents for different messages differ.
     */
    private Intent makeIntentForMessage(ProtocolBuffers.Message message, Class<?> targetCls,
            String action) {
        Intent intent = new Intent(mContext, targetCls);
        // A null action leaves the intent's action unset.
        if (action != null)
            intent.setAction(action);
        intent.setData(Uri.parse("photoworld://message/" + message.getId()));
        // The full message travels as serialized bytes under the "message" extra, for the target
        // activity to parse back.
        intent.putExtra("message", new ProtobufMessageParcel(message));
        return intent;
    }

    public void notifyUserMessageReceived(ProtocolBuffers.Message message, boolean silently) {
        PendingIntent intent;

        // flags are ORed in and flagsInv bits are toggled with XOR, both on the rebuilt
        // notification just before it is posted.
        int iconId=0, flags=0, flagsInv=0;
        String ticker;
        // Branches are tried in order: a photo wins over text, and text wins over a rating. So a
        // message with both a photo and text is shown as a photo.
        if (message.getHasPhoto()) {
            iconId = R.drawable.stat_notify_photo_received;
            ticker = (String) mContext.getText(R.string.notify_photo_received_msg);
            ticker = String.format(ticker, message.getSender().getNickname());
            intent = PendingIntent.getActivity(mContext, 0,
                    makeIntentForMessage(message, ViewPhotoActivity.class, null),
                    DEFAULT_INTENT_FLAGS);
        } else if (message.hasMessage() && !message.getMessage().equals("")) {
            iconId = R.drawable.stat_notify_message_received;
            ticker = (String) mContext.getText(R.string.notify_message_received_msg);
            ticker = String.format(ticker, message.getSender().getNickname());
            intent = PendingIntent.getActivity(mContext, 0,
                    makeIntentForMessage(message, ViewMessageActivity.class, "com.priberel.photoworld.android.SHOW_USER_MESSAGE"),
                    DEFAULT_INTENT_FLAGS);
        } else if (message.hasRating()) {
            int rating = message.getRating();
            // Ratings map to three icons: below 3 is bad, exactly 3 is so-so, above 3 is good, so
            // a rating of 4 gives the good icon. The rating also fills the second placeholder of
            // the ticker.
            if (rating < 3)
                iconId = R.drawable.stat_notify_bad_rating;
            else if (rating == 3)
                iconId = R.drawable.stat_notify_soso_rating;
            else if (rating > 3)
                iconId = R.drawable.stat_notify_good_rating;
            ticker = (String) mContext.getText(R.string.notify_vote_msg);
            ticker = String.format(ticker,
                    message.getSender().getNickname(), rating);
            // For ratings only, the XOR below flips FLAG_NO_CLEAR, which makeStateful sets.
            // Ratings therefore end up with the opposite clear setting from photo and text
            // messages.
            flagsInv = Notification.FLAG_NO_CLEAR;
            intent = PendingIntent.getActivity(mContext, 0,
                    makeIntentForMessage(message, ViewMessageActivity.class, "com.priberel.photoworld.android.SHOW_USER_MESSAGE"),
                    DEFAULT_INTENT_FLAGS);
        } else {
            // A message with no photo, no or empty text and no rating posts nothing.
            Log.e("PhotoWorld",
                    "Received message I don't know how to handle.");
            return;
        }

        // Add the message to the status bar.
        Notification n = makeStateful(iconId, silently ? null : ticker);
        n = withLatestEventInfo(n, mContext.getText(R.string.notify_title_generic), ticker, intent);
        n.flags |= flags;
        n.flags ^= flagsInv;
        // Silent delivery is applied to the rebuilt notification, so it overrides the tone that
        // makeStateful set. The ticker was also left null, so no ticker text is shown.
        if (silently) {
            // No sound, vibration or lights.
            n.defaults = 0;
            n.sound = null;
        }
        // Posting again for the same message id replaces that message's notification instead of
        // adding a second one.
        mNotificationManager.notify(CODE_MSG_START + (int)message.getId(), n);
    }

    public void removeUserMessageReceived(long messageId) {
        // Uses the same 100-plus-id formula and the same int narrowing as
        // notifyUserMessageReceived, so it cancels exactly that message's entry.
        mNotificationManager.cancel(CODE_MSG_START + (int)messageId);
    }


    /*****************************************************************
     * Notifications: Other
     *****************************************************************/

    public void clearAll() {
        // Cancels every notification this app has posted, covering both the fixed slots and the
        // per-message entries.
        mNotificationManager.cancelAll();
    }
}
