/*
 * Stands in for the media store in tests as a content provider, which ProfileTest registers under
 * MediaStore.AUTHORITY. insert only hands out a new id appended to the given uri. The bytes are
 * then written through openFile, which opens a cache-directory file named after the uri's last
 * segment. query answers any uri with that file's path in the DATA column, and delete removes the
 * file.
 */
package com.dravizo.vivi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media store, which Robolectric lacks: each image is a file, found by its uri.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Counts per provider instance, from 1, so the first insert into the images uri gives that uri
     * followed by /1.
     */
    private long next = 1;

    /**
     * Only the last path segment is used, so two uris ending in the same id share one file.
     */
    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, next++);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Projection, selection and sort are ignored: there is always exactly one row, holding a path
     * whether or not the file exists.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{file(uri).getPath()});
        return cursor;
    }

    /**
     * Nothing is changed, but 1 is always reported as updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 0 when there was no file to remove.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
