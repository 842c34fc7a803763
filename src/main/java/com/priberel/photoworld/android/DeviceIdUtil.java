package com.priberel.photoworld.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names derived from the device's identity, for auto-login and for telling the server which
 * device it talks to.
 */
public class DeviceIdUtil {

    /**
     * A user name derived from the subscriber and device ids, or null when the subscriber id
     * can't be read.
     */
    public static String makeAutoUserName(Context context) {
        String subscriberId = null, deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = tm.getSubscriberId();
            deviceId = tm.getDeviceId();
        }
        catch (SecurityException e) {
            // Without the permission, there is no name to derive.
        }
        if (subscriberId == null || subscriberId.equals(""))
            return null;
        return "auto-" + sha1(subscriberId + "/" + deviceId);
    }

    /**
     * The device id as sent to the server: a hash of the telephony device id, or of the
     * Android id when there is none.
     */
    public static String makeDeviceId(Context context) {
        String deviceId = null;
        try {
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        catch (SecurityException e) {
            // Fall back to the Android id below.
        }
        if (deviceId == null)
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sha1(String.valueOf(deviceId));
    }

    public static Dialog createAutoLoginUnavailable(Context context,
            DialogInterface.OnClickListener onOk) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.no_imsi_title)
                .setMessage(R.string.no_imsi_msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, onOk)
                .create();
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
