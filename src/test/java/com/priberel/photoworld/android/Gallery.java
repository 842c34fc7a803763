package com.priberel.photoworld.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery, another app in a run: the media provider's images, kept in memory and in files. A
 * picture's title is the name it was given.
 */
public class Gallery extends ContentProvider {
    final List<String> titles = new ArrayList<String>();
    final List<File> files = new ArrayList<File>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String title = values.getAsString(MediaStore.Images.Media.TITLE);
        // When TITLE is absent, DISPLAY_NAME is stored instead, so a lookup by title can still
        // match a save that set only the display name.
        titles.add(title != null ? title : values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        try {
            // The file starts out empty; a caller fills it through openFile.
            files.add(File.createTempFile("gallery", ".jpg"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The id is taken from the list size after adding, so the first insert gets id 1 and the
        // third gets id 3.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, titles.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // Ids are 1-based, so id 3 opens files.get(2); an id that was never inserted throws
            // IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1),
                    ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only a selection of exactly "title = ?" matches; any other selection yields an empty
        // cursor. Duplicate titles yield one row each.
        MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
        for (int i = 0; i < titles.size(); i++)
            if (selection.equals(MediaStore.Images.Media.TITLE + " = ?") && titles.get(i).equals(args[0]))
                c.addRow(new Object[] { i + 1 });
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Reports one changed row but changes nothing; delete likewise reports zero rows.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
