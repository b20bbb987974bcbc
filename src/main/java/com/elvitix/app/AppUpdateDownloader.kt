/*
 * Runs an in-app update from a download URL and an optional expected hash. startUpdate checks the
 * URL and, on Android 8 and later, the install permission before any network work. It then
 * downloads on a daemon thread and returns to the main thread through runOnUiThread to compare the
 * hash and open the installer. Every run writes the same cache file, so a successful download
 * overwrites the one before.
 */
package com.elvitix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * 「立即更新」：下载 APK 到 cacheDir/updates（res/xml/file_paths.xml 经 FileProvider 共享），
 * 校验 SHA-256（给出时）后交给系统安装器。Android 8+ 需先允许安装未知应用。
 */
object AppUpdateDownloader {

    private const val DIR = "updates"
    private const val FILE_NAME = "update.apk"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Returns at once; the result shows up later as a toast or the installer screen. A blank
     * sha256 skips the hash comparison.
     */
    fun startUpdate(activity: Activity, url: String, sha256: String) {
        if (url.isBlank()) {
            toast(activity, R.string.update_no_url)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // The user taps "Update now" again after allowing installs.
            toast(activity, R.string.update_need_install_permission)
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        toast(activity, R.string.update_download_start)
        Thread {
            val file = File(File(activity.cacheDir, DIR).apply { mkdirs() }, FILE_NAME)
            val digest = download(url, file)
            // Toasts and startActivity must run on the main thread, so the outcome is handled
            // there.
            activity.runOnUiThread {
                when {
                    digest == null -> toast(activity, R.string.update_download_failed)
                    // Compared without case, so a server hash written as AB01 matches the digest's
                    // ab01. A mismatched file is deleted so it cannot be installed by a later
                    // call.
                    sha256.isNotBlank() && !sha256.equals(digest, ignoreCase = true) -> {
                        file.delete()
                        toast(activity, R.string.update_checksum_failed)
                    }
                    else -> install(activity, file)
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Writes the response body to [file]; its SHA-256 in hex, or null when not 200 or on an IOException. */
    private fun download(url: String, file: File): String? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = UpdateChecker.TIMEOUT_MS
                readTimeout = UpdateChecker.TIMEOUT_MS
            }
            try {
                // The return inside try still runs the finally, so the connection is closed on a
                // non-200 status too.
                if (conn.responseCode != 200) return null
                val md = MessageDigest.getInstance("SHA-256")
                DigestInputStream(conn.inputStream, md).use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                // Each byte becomes two zero-padded lower-case hex digits, so 0x0f gives 0f and
                // the 32-byte digest gives 64 characters.
                md.digest().joinToString("") { "%02x".format(it) }
            } finally {
                conn.disconnect()
            }
        } catch (_: IOException) {
            null
        }
    }

    private fun install(activity: Activity, file: File) {
        try {
            // The authority must match the FileProvider declared for this package; a file outside
            // its shared paths throws, and the catch below turns that into a toast.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (_: Exception) {
            toast(activity, R.string.update_install_failed)
        }
    }

    private fun toast(activity: Activity, resId: Int) {
        Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show()
    }
}
