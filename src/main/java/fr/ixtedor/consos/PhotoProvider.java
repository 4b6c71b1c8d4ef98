/*
 * Content provider exposing one cache file, compteur.jpg, under a fixed URI; every new photo
 * reuses and overwrites that same file. openFile maps the requested mode to file access flags,
 * query reports the file's name and size, and insert, update and delete do nothing.
 */
package fr.ixtedor.consos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sert une seule photo, celle du compteur en cours, par URI.
 *
 * On garde un seul fichier dans le cache : la photo suivante remplace la précédente.
 */
public class PhotoProvider extends ContentProvider {

    static final String AUTHORITY = "fr.ixtedor.consos.photos";

    /**
     * Its path must match the only path openFile accepts.
     */
    static final Uri URI = Uri.parse("content://" + AUTHORITY + "/compteur.jpg");

    static File file(Context c) {
        return new File(c.getCacheDir(), "compteur.jpg");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Un seul chemin accepté.
        if (!"/compteur.jpg".equals(uri.getPath()))
            throw new FileNotFoundException();
        int m = ParcelFileDescriptor.MODE_READ_ONLY;
        // Any mode containing "w" opens the file read/write and creates it; it is truncated for
        // "w" alone or for modes with "t", so "rwt" truncates and "rw" keeps the existing bytes.
        // Other modes open it read-only.
        if (mode.contains("w")) m = ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE
                | (mode.contains("t") || "w".equals(mode) ? ParcelFileDescriptor.MODE_TRUNCATE : 0);
        return ParcelFileDescriptor.open(file(getContext()), m);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The projection is ignored and one row is always returned, with size 0 if the file does
        // not exist yet.
        c.addRow(new Object[]{file(getContext()).getName(), file(getContext()).length()});
        return c;
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public boolean onCreate() { return true; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
