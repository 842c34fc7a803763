/*
 * Exposes the app-private file upload.jpg through one content URI, so another app can open it by
 * UPLOAD_URI while the app itself reaches the same file through the static helpers. openFile is
 * the only provider method that acts; query, insert, delete and update return null or 0.
 */
package com.priberel.photoworld.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands out the upload exchange file: the camera writes the photo to UPLOAD_URI, and the service
 * reads it from there to send it.
 */
public class OurContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.priberel.photoworld.android.provider";
    /**
     * The path segment matches UPLOAD_FILE, but openFile compares the whole URI, so only this
     * exact URI opens the file.
     */
    public static final Uri UPLOAD_URI = Uri.parse("content://" + AUTHORITY + "/upload.jpg");

    private static final String UPLOAD_FILE = "upload.jpg";

    public static File getUploadExchangeFile(Context context) {
        // getFileStreamPath resolves the name inside the app's private files directory.
        return context.getFileStreamPath(UPLOAD_FILE);
    }

    public static void deleteUploadExchangeFile(Context context) {
        getUploadExchangeFile(context).delete();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other URI, even another path under the same authority, gets FileNotFoundException.
        if (!UPLOAD_URI.equals(uri))
            throw new FileNotFoundException(uri.toString());
        // parseMode turns the caller's mode string, such as "r" or "rw", into open flags, so both
        // a writer and a reader can open the file through here.
        return ParcelFileDescriptor.open(getUploadExchangeFile(getContext()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, whether or not openFile would accept it.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
