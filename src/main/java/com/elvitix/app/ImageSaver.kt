/*
 * Writes image bytes into an album named after the app under Pictures and reports success as a
 * Boolean instead of throwing. extFor gives the extension for a MIME type, and saveToGallery
 * chooses its storage route by API level.
 */
package com.elvitix.app

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

/**
 * 保存图片到系统相册的 Pictures/<app_name>：Android 10 起经 MediaStore 写入，
 * Android 9 及以下直接写公共目录并通知媒体扫描（调用方先申请 WRITE_EXTERNAL_STORAGE）。
 */
object ImageSaver {

    /**
     * Any type not listed, image/gif for example, falls back to png.
     */
    fun extFor(mime: String): String = when (mime) {
        "image/jpeg" -> "jpg"
        "image/webp" -> "webp"
        else -> "png"
    }

    fun saveToGallery(context: Context, bytes: ByteArray, fileName: String, mime: String): Boolean {
        val album = context.getString(R.string.app_name)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return try {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album)
                dir.mkdirs()
                val file = File(dir, fileName)
                file.writeBytes(bytes)
                // With a null callback the scan runs on its own, and true is returned without
                // waiting for it.
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
                true
            } catch (_: IOException) {
                false
            }
        }

        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$album")
            // While pending, the entry is hidden from other apps; it is set back to 0 only after
            // every byte is written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A failed insert creates no row, so there is nothing to delete.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        return try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("no output stream for $uri")
            out.use { it.write(bytes) }
            val done = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
            true
        } catch (_: Exception) {
            // Leave no pending, empty entry behind.
            resolver.delete(uri, null, null)
            false
        }
    }
}
