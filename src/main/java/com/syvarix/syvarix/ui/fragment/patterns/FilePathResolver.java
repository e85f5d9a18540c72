package com.syvarix.syvarix.ui.fragment.patterns;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;
import java.util.Objects;

/**
 * Turns a content, document or file Uri into a filesystem path, or returns null when no path can
 * be found.
 */
public class FilePathResolver {
    // Determines whether the Uri authority is ExternalStorageProvider.
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Document Uris are first rewritten to a query target and filter; then the "_data" column of
     * the first row is read. Other schemes, an empty result or any query failure give null.
     */
    public static String resolvePath(final Context context, Uri uri) throws URISyntaxException {
        // DocumentProvider
        String selection = null;
        String[] selectionArgs = null;

        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The id must contain a colon, because split[1] is read. An id like
                // "primary:Download/a.txt" gives the external storage directory plus
                // "/Download/a.txt".
                final String[] split = docId.split(":");

                // The piece before the colon is dropped, so the path is always under the primary
                // external storage directory.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);

                // This runs outside the try below, so a non-numeric id throws
                // NumberFormatException to the caller.
                uri = ContentUris
                        .withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                // Any other type keeps the document Uri but still gets the _id filter.
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // This restricts the media collection to the one row whose _id is the part after
                // the colon.
                selection = "_id=?";
                selectionArgs = new String[] {split[1]};
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) { // MediaStore (and general)
            final String column = "_data";
            final String[] projection = {column};
            // Any exception here, including a null cursor or a missing "_data" column, falls
            // through to the null return.
            try (final Cursor cursor =
                        context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
                final int column_index = Objects.requireNonNull(cursor).getColumnIndexOrThrow(column);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (final Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path, so no query is needed.
            return uri.getPath();
        }
        return null;
    }
}
