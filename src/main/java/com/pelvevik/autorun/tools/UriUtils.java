/*
 * Resolves a Uri to a filesystem path: file Uris give their path, document-provider Uris go
 * through getDocumentPath, and other content Uris are queried for their _data column.
 * getDocumentPath recognises three provider authorities and turns each document id into either a
 * path or another content query. Every query goes through queryDataColumn, which reads the first
 * row. Any Uri that cannot be resolved, including one whose query fails, gives null.
 */
package com.pelvevik.autorun.tools;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 把选择文件返回的 Uri 转成本地文件路径。
 */
public class UriUtils {

    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris also use the content scheme, so this check must come before the plain
        // content branch; it is skipped below KITKAT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            String[] split = docId.split(":");
            // Only the primary volume is mapped: primary:Download/a.txt becomes the external
            // storage directory plus /Download/a.txt, and other volumes give null.
            if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // A raw: id holds the path itself, so raw:/storage/x.pdf gives /storage/x.pdf.
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(docId));
                return queryDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            String[] split = docId.split(":");
            Uri contentUri = null;
            // image:42 queries the images table for _id 42; an unknown type leaves contentUri
            // null, and the method gives null.
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri != null && split.length > 1) {
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the _data column is requested; if it is missing, getColumnIndexOrThrow throws,
            // and that is logged and gives null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Logger.error("UriUtils", e);
        } finally {
            if (cursor != null) {
                // Closed on every path, including after an exception.
                cursor.close();
            }
        }
        return null;
    }
}
