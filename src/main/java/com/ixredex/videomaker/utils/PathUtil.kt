package com.ixredex.videomaker.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object PathUtil {

    /**
     * The file path behind a file Uri, a media store Uri, or a documents provider's Uri of media or
     * external storage; null for any other Uri.
     */
    fun getPath(context: Context, uri: Uri): String? {
        when {
            "com.android.externalstorage.documents" == uri.authority -> {
                // Document ids look like "primary:Music/song.mp3".
                val split = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
                return if ("primary".equals(split[0], true)) {
                    Environment.getExternalStorageDirectory().path + "/" + split[1]
                } else {
                    "/storage/" + split[0] + "/" + split[1]
                }
            }
            "com.android.providers.media.documents" == uri.authority -> {
                // Document ids look like "audio:42": the media type, then the row id.
                val split = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
                val contentUri = when (split[0]) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                return getDataColumn(context, contentUri, "_id=?", arrayOf(split[1]))
            }
            "content".equals(uri.scheme, true) -> return getDataColumn(context, uri, null, null)
            "file".equals(uri.scheme, true) -> return uri.path
        }
        return null
    }

    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
            }
        }
        return null
    }
}
