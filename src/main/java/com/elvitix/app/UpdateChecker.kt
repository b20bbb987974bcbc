/*
 * Checks at startup whether a newer app build exists and offers it in a dialog. maybeCheck reads a
 * day stamp from shared preferences, then starts a background daemon thread that calls fetch;
 * fetch uses readInfo to turn the JSON body into an UpdateInfo, or yields null on any failure.
 * Back in maybeCheck, the thread decides between a forced and an optional update and posts
 * showDialog to the UI thread. The network work stays off the main thread, and the dialog is built
 * only on it.
 */
package com.elvitix.app

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 启动检查升级：GET `baseUrl/api/v1/app/android/latest`，与 `currentVersionCode` 比较；
 * 每自然日最多检查一次（须强制升级时每次都检查）。`forceUpdate` 或 `currentVersionCode < minSupportedVersionCode` 时不可取消。
 */
object UpdateChecker {

    private const val PREFS = "update_checker"
    private const val KEY_LAST_CHECK_DAY = "last_check_epoch_day"
    private const val PATH = "/api/v1/app/android/latest"
    /**
     * Applied separately to connecting and to reading, not as one overall limit.
     */
    internal const val TIMEOUT_MS = 8000
    private const val MAX_RESP_LEN = 65536

    fun maybeCheck(activity: Activity, baseUrl: String, currentVersionCode: Int) {
        val prefs = activity.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Whole days since the Unix epoch in UTC, so the stamp changes at UTC midnight rather than
        // local midnight; for example 172,800,001 ms gives day 2.
        val today = System.currentTimeMillis() / 86_400_000L
        // The default of -1 never matches a real day, so the first run always checks.
        if (prefs.getLong(KEY_LAST_CHECK_DAY, -1L) == today) return

        Thread {
            val info = fetch(baseUrl)
            if (info == null) return@Thread
            // For example, current 5 with minSupported 7 is forced even when forceUpdate is false.
            val mustUpdate = info.forceUpdate || currentVersionCode < info.minSupportedVersionCode
            // Stored only after a successful fetch, so a failed or non-200 request is retried on
            // the next call the same day, and never for a forced update, so it is asked again at
            // every start; stored before the checks below, so an unusable response still uses up
            // the day.
            if (!mustUpdate) prefs.edit().putLong(KEY_LAST_CHECK_DAY, today).apply()
            // readInfo defaults a missing downloadUrl to empty text, which fails this test, so no
            // dialog is shown.
            if (!info.downloadUrl.startsWith("https://")) return@Thread
            // For example, latest 10 with current 10 is neither optional nor forced, so the thread
            // ends.
            val optional = info.latestVersionCode > currentVersionCode && !mustUpdate
            if (!mustUpdate && !optional) return@Thread
            activity.runOnUiThread {
                // The activity may have finished while the request was running on the background
                // thread.
                if (activity.isFinishing) return@runOnUiThread
                showDialog(activity, info, mustUpdate)
            }
        }.apply { isDaemon = true }.start()
    }

    private data class UpdateInfo(
        val latestVersionCode: Int,
        val minSupportedVersionCode: Int,
        val forceUpdate: Boolean,
        val title: String,
        val changelog: String,
        val downloadUrl: String,
        val apkSha256: String
    )

    private fun fetch(baseUrl: String): UpdateInfo? {
        /**
         * Trimming avoids a double slash when baseUrl ends with '/'.
         */
        val url = baseUrl.trimEnd('/') + PATH
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (conn.responseCode != 200) null else readInfo(conn)
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun readInfo(conn: HttpURLConnection): UpdateInfo? {
        val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // The length is counted in characters, after the whole body has already been read.
        if (text.length > MAX_RESP_LEN) return null
        val o = JSONObject(text)
        return UpdateInfo(
            latestVersionCode = o.optInt("latestVersionCode", 0),
            minSupportedVersionCode = o.optInt("minSupportedVersionCode", 0),
            forceUpdate = o.optBoolean("forceUpdate", false),
            title = o.optString("title", ""),
            changelog = o.optString("changelog", ""),
            downloadUrl = o.optString("downloadUrl", ""),
            apkSha256 = o.optString("apkSha256", "")
        )
    }

    private fun showDialog(activity: Activity, info: UpdateInfo, force: Boolean) {
        val title = info.title.ifEmpty { activity.getString(R.string.update_title) }
        val message = info.changelog.ifEmpty { activity.getString(R.string.update_default_message) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.update_now) { _, _ ->
                AppUpdateDownloader.startUpdate(activity, info.downloadUrl, info.apkSha256)
            }
        // A forced dialog cannot be dismissed by back or an outside tap; its only other choice
        // finishes the activity.
        if (force) {
            dialog.setCancelable(false)
            dialog.setNegativeButton(R.string.update_exit) { _, _ ->
                activity.finish()
            }
        } else {
            dialog.setCancelable(true)
            dialog.setNegativeButton(R.string.update_later, null)
        }
        dialog.show()
    }
}
