package com.priberel.photoworld.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.priberel.photoworld.android.protocol.ProtocolBuffers;

import java.io.IOException;
import java.io.OutputStream;

public class Utils {

    public static void logRemoteException(RemoteException e) {
        Log.e("PhotoWorld", "Call to the service failed", e);
    }

    public static class Geo {
        private static final double EARTH_RADIUS_KM = 6371.0;

        /**
         * The point reached from location when going distanceKm along the great circle that
         * starts at the given bearing (degrees clockwise from north).
         */
        public static Location destination(Location location, double bearing, double distanceKm) {
            double angle = distanceKm / EARTH_RADIUS_KM;
            double b = Math.toRadians(bearing);
            double lat1 = Math.toRadians(location.getLatitude());
            double lng1 = Math.toRadians(location.getLongitude());
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
                    + Math.cos(lat1) * Math.sin(angle) * Math.cos(b));
            double lng2 = lng1 + Math.atan2(Math.sin(b) * Math.sin(angle) * Math.cos(lat1),
                    Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
            Location result = new Location(location);
            result.setLatitude(Math.toDegrees(lat2));
            result.setLongitude((Math.toDegrees(lng2) + 540) % 360 - 180);
            return result;
        }
    }

    public static class Media {

        private static String titleOf(ProtocolBuffers.Message message) {
            return "photoworld-" + message.getId();
        }

        /**
         * The gallery entry of the message's photo, or null when it has not been saved.
         */
        public static Uri getMessagePhotoUri(Context context, ProtocolBuffers.Message message) {
            Cursor c = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.TITLE + " = ?",
                    new String[] { titleOf(message) }, null);
            if (c == null)
                return null;
            try {
                if (!c.moveToFirst())
                    return null;
                return ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            }
            finally {
                c.close();
            }
        }

        /**
         * Saves the photo to the gallery; returns its entry, or null when that failed.
         */
        public static Uri addMessagePhoto(Context context, ProtocolBuffers.Message message,
                Bitmap photo) {
            ContentResolver cr = context.getContentResolver();
            String description = context.getString(R.string.mediastore_tagline,
                    message.getSender().getNickname());
            String uri = MediaStore.Images.Media.insertImage(cr, photo, titleOf(message),
                    description);
            return uri != null ? Uri.parse(uri) : null;
        }

        /**
         * Writes the bitmap as PNG to the app's file of that name, readable by other apps (which
         * the app's target SDK allows), so that the app a photo is shared with can read it.
         */
        @SuppressWarnings("deprecation")
        public static boolean saveBitmap(String name, Bitmap bitmap, Context context) {
            try {
                OutputStream out = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
                try {
                    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                finally {
                    out.close();
                }
            }
            catch (IOException e) {
                Log.e("PhotoWorld", "Failed to write " + name, e);
                return false;
            }
        }
    }
}
