/*
 * Drives MainActivity under Robolectric through its WebViewClient callbacks, back dispatcher,
 * permission callback, deep-link intents and JavaScript bridge. The checks cover overlays, loaded
 * URLs, started activities, toasts and MediaStore writes. The extension helpers reach the WebView,
 * its client and the bridge from a launched activity. The shadow WebView records loaded URLs and
 * history. The shadow content resolver records inserts, updates and deletes, and it supplies
 * output streams only for URIs registered beforehand.
 */
package com.elvitix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val base = BuildConfig.BASE_URL
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    /**
     * setup runs create, start and resume, so the first page load has already happened when the
     * activity is returned.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.web: WebView get() = findViewById(R.id.web_view)
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * getJavascriptInterface returns a plain Object, so saveImageBase64 is looked up by name and
     * called reflectively. isAccessible lets the call through even if the bridge class is not
     * public. The result is the bridge's status string.
     */
    private fun MainActivity.save(dataUrl: String, name: String?): Any? {
        val bridge = shadowOf(web).getJavascriptInterface("XingyunApp")
        return bridge.javaClass.getMethod("saveImageBase64", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, dataUrl, name)
    }

    /**
     * Only the URL and the main-frame flag matter here, because the client treats subresource
     * errors differently from page errors.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun deepLink(target: String) = Intent(Intent.ACTION_VIEW, Uri.parse("elvitix://open?target=$target"))

    @Test
    fun startsOnTheSiteBehindTheLoadingOverlay() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(R.style.Theme_ElviTix, activity.themeResId)
        assertTrue(activity.shows(R.id.loading_overlay))
        assertFalse(activity.shows(R.id.error_overlay))
        assertTrue(activity.web.settings.javaScriptEnabled)
        assertEquals(base, shadowOf(activity.web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().acceptCookie())

        // Finishing the page hides the overlay. The next page start shows it again, and the
        // 14-second and 1-second idles show that a timer hides it between 14 and 15 seconds,
        // without onPageFinished.
        activity.client.onPageFinished(activity.web, base)
        assertFalse(activity.shows(R.id.loading_overlay))
        activity.client.onPageStarted(activity.web, base, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertTrue(activity.shows(R.id.loading_overlay))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.shows(R.id.loading_overlay))

        shadowOf(activity.web).pushEntryToHistory("$base/list")
        // Recreation reopens the last history entry rather than the start URL, and no loading
        // overlay shows for it.
        val recreated = controller.recreate().get()
        assertEquals("$base/list", shadowOf(recreated.web).lastLoadedUrl)
        assertFalse(recreated.shows(R.id.loading_overlay))
    }

    @Test
    fun keepsSiteLinksAndOpensOthersOutside() {
        val activity = launch().get()
        // false keeps navigation inside the WebView, both for a base-site path and for the second
        // host listed.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.web, request("$base/a")))
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.web, request("https://m.app.example/a")))
        for (url in listOf("https://other.example/", "https://notapp.example/", "mailto:a@b.example")) {
            // true means the client sent an ACTION_VIEW intent with the unchanged URL itself,
            // including the mailto link.
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.web, request(url)))
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(url, sent.dataString)
        }
    }

    @Test
    fun opensReferralDeepLinks() {
        val controller = launch(deepLink("/r/ab12cd"))
        // The referral code is upper-cased, so ab12cd becomes AB12CD. A code with ! or a path
        // other than /r/ falls back to the base URL.
        assertEquals("$base/r/AB12CD", shadowOf(controller.get().web).lastLoadedUrl)
        for (bad in listOf("/r/a!", "/x/ab12cd")) {
            assertEquals(base, shadowOf(launch(deepLink(bad)).get().web).lastLoadedUrl)
        }
        // A new intent to the running activity is handled as well.
        controller.newIntent(deepLink("/r/zz99"))
        assertEquals("$base/r/ZZ99", shadowOf(controller.get().web).lastLoadedUrl)
    }

    @Test
    fun showsTheErrorOverlayAndRetriesTheLastPage() {
        val activity = launch().get()
        val page = "$base/list"
        activity.client.onPageStarted(activity.web, page, null)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A failed subresource and a 404 on the page leave the error overlay hidden; only the 503
        // shows it and drops the loading overlay.
        activity.client.onReceivedError(activity.web, request("$base/a.png", mainFrame = false), error)
        activity.client.onReceivedHttpError(
            activity.web, request(page), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
        )
        assertFalse(activity.shows(R.id.error_overlay))
        activity.client.onReceivedHttpError(
            activity.web, request(page), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null)
        )
        assertTrue(activity.shows(R.id.error_overlay))
        assertFalse(activity.shows(R.id.loading_overlay))

        // Retry reloads the page from the last onPageStarted rather than the base URL.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertTrue(activity.shows(R.id.loading_overlay))
        assertFalse(activity.shows(R.id.error_overlay))
        assertEquals(page, shadowOf(activity.web).lastLoadedUrl)
        activity.client.onReceivedError(activity.web, request(page), error)
        assertTrue(activity.shows(R.id.error_overlay))
    }

    @Test
    fun backGoesBackThenAsksBeforeLeaving() {
        val activity = launch().get()
        shadowOf(activity.web).pushEntryToHistory("$base/a")
        shadowOf(activity.web).pushEntryToHistory("$base/b")
        // With history, the press goes back in the WebView.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)

        // The next press only shows the exit warning, and the press after it finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.exit_confirm_toast), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savesAPageImageToTheGallery() {
        val activity = launch().get()
        // Saves are accepted only while the current page is on the site.
        activity.client.onPageStarted(activity.web, "$base/poster", null)
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        // The first insert in a test gets row 1, so this stream receives the bytes.
        resolver.registerOutputStream(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/1"), written)

        assertEquals("ok", activity.save("data:image/png;base64,$png", "../my photo"))
        val inserted = resolver.insertStatements.single().contentValues
        // The name is cleaned and given an extension from the MIME type, so ../my photo becomes
        // my_photo.png.
        assertEquals("my_photo.png", inserted.getAsString(Media.DISPLAY_NAME))
        assertEquals("image/png", inserted.getAsString(Media.MIME_TYPE))
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(Media.IS_PENDING))
        assertArrayEquals(Base64.decode(png, Base64.DEFAULT), written.toByteArray())
        assertEquals(activity.getString(R.string.save_image_ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusesBadImagesAndNamesUnnamedOnes() {
        val activity = launch().get()
        activity.client.onPageStarted(activity.web, "https://other.example/", null)
        // Each rejection returns its code before any insert happens: an off-site page, an empty
        // string, a missing data: prefix or comma, a gif, and a payload that does not decode.
        assertEquals("error:forbidden", activity.save("data:image/png;base64,$png", "a"))
        activity.client.onPageStarted(activity.web, base, null)
        assertEquals("error:empty", activity.save("", "a"))
        assertEquals("error:bad_format", activity.save("image/png;base64,$png", "a"))
        assertEquals("error:bad_format", activity.save("data:image/png;base64", "a"))
        assertEquals("error:bad_mime", activity.save("data:image/gif;base64,$png", "a"))
        assertEquals("error:bad_base64", activity.save("data:image/png;base64,abcde", "a"))

        val resolver = shadowOf(activity.contentResolver)
        // No stream is registered for row 1 this time, so the write fails and the pending row is
        // deleted.
        assertEquals("error:write_failed", activity.save("data:image/png;base64,$png", "a"))
        assertEquals(listOf(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/1")), resolver.deletedUris)
        assertEquals(activity.getString(R.string.save_image_failed), ShadowToast.getTextOfLatestToast())

        resolver.registerOutputStream(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/2"), ByteArrayOutputStream())
        // With a null name, a name made of image_, digits and the jpg extension is generated.
        assertEquals("ok", activity.save("data:image/jpeg;base64,$png", null))
        val name = resolver.insertStatements.last().contentValues.getAsString(Media.DISPLAY_NAME)
        assertTrue(name, Regex("image_\\d+\\.jpg").matches(name))
    }

    @Test
    fun answersTheStoragePermissionRequest() {
        val activity = launch().get()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // For request code 1001, a grant asks the user to save again and a denial shows the
        // refusal toast.
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(activity.getString(R.string.save_image_retry), ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.save_image_denied), ShadowToast.getTextOfLatestToast())
    }
}
