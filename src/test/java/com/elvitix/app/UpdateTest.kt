/*
 * Runs UpdateChecker and AppUpdateDownloader against a real local HTTP server, with the status and
 * body set by each test. The checks and downloads run on background threads. await therefore idles
 * the main looper and polls until a result appears. check clears the stored check day first, so
 * one test can trigger several checks.
 */
package com.elvitix.app

import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** UpdateChecker and AppUpdateDownloader against a server on 127.0.0.1 that the test starts. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /**
     * Volatile because the server's handler thread reads these while the test thread changes them.
     */
    @Volatile private var status = 200
    @Volatile private var body = ByteArray(0)
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            // A length of -1 tells HttpServer to send no body; otherwise the exact byte count is
            // sent.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("update_checker", 0)

    @After
    fun stop() = server.stop(0)

    private fun <T> await(value: () -> T?): T {
        // Up to 400 rounds of 10 ms, about four seconds, before giving up.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Runs one check; the dialog it shows, or null once the day is stored and nothing followed. */
    private fun check(json: String): AlertDialog? {
        prefs.edit().clear().commit()
        body = json.toByteArray()
        UpdateChecker.maybeCheck(activity, url, 7)
        // Waits until the day is stored or a dialog shows. The extra sleep and idle then give a
        // dialog that follows the stored day time to appear.
        await { prefs.all["last_check_epoch_day"] ?: ShadowDialog.getLatestDialog() }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun toast(id: Int) = await { ShadowToast.getTextOfLatestToast().takeIf { it == activity.getString(id) } }

    @Test
    fun offersAnOptionalUpdateOnceADay() {
        val dialog = check("""{"latestVersionCode":8,"title":"0.4.0","changelog":"Faster","downloadUrl":"https://d/a.apk"}""")!!
        assertEquals("0.4.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Faster", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(activity.getString(R.string.update_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertTrue(shadowOf(dialog).isCancelable)
        // The day is already stored, so this call makes no request.
        UpdateChecker.maybeCheck(activity, url, 7)
        assertEquals(1, requests.get())

        // Update now: installs are not allowed yet, so the settings screen opens.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast(R.string.update_need_install_permission)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.elvitix.app", settings.dataString)
    }

    @Test
    fun forcesAnUpdateBelowTheMinimumVersion() {
        // A minimum of 8, above the current 7, makes the dialog not cancelable, and its negative
        // button finishes the activity.
        val dialog = check("""{"latestVersionCode":8,"minSupportedVersionCode":8,"downloadUrl":"https://d/a.apk"}""")!!
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // The day is not used up: the next start on the same day asks again.
        UpdateChecker.maybeCheck(activity, url, 7)
        await { requests.get().takeIf { it == 2 } }
    }

    @Test
    fun asksAgainAfterAServerErrorAndIgnoresUnusableUpdates() {
        status = 500
        UpdateChecker.maybeCheck(activity, url, 7)
        await { requests.get().takeIf { it == 1 } }
        status = 200
        // A latest version equal to the current 7 gives no dialog, and neither does an http
        // download URL.
        assertNull(check("""{"latestVersionCode":7,"downloadUrl":"https://d/a.apk"}"""))
        assertEquals(2, requests.get())
        assertNull(check("""{"latestVersionCode":8,"downloadUrl":"http://d/a.apk"}"""))
    }

    @Test
    fun downloadsVerifiesAndInstallsTheApk() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        body = "apk".toByteArray()
        // Upper-case hex, so this match relies on the case-insensitive comparison in startUpdate.
        val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02X".format(it) }
        AppUpdateDownloader.startUpdate(activity, "$url/a.apk", sha)
        val install = await { shadowOf(activity).nextStartedActivity }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString, install.dataString!!.startsWith("content://com.elvitix.app.fileprovider/"))
        assertArrayEquals(body, File(activity.cacheDir, "updates/update.apk").readBytes())

        // A wrong hash, then a 404, then a whitespace-only URL each end in their own toast, and
        // none of them starts an activity.
        AppUpdateDownloader.startUpdate(activity, "$url/a.apk", "00")
        toast(R.string.update_checksum_failed)
        status = 404
        AppUpdateDownloader.startUpdate(activity, "$url/a.apk", sha)
        toast(R.string.update_download_failed)
        assertNull(shadowOf(activity).nextStartedActivity)
        AppUpdateDownloader.startUpdate(activity, " ", sha)
        toast(R.string.update_no_url)
    }
}
