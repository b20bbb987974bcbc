/*
 * Hosts the site at BuildConfig.BASE_URL in one full-screen WebView and adds a small native layer
 * around it. ShellWebViewClient routes navigation: same-site http(s) pages stay in the WebView and
 * everything else goes to the system. Its page callbacks also drive the loading and error overlays
 * and record currentUrl and lastMainUrl. A custom-scheme deep link with a referral target becomes
 * a BASE_URL/r/<code> page, both at first launch and when a new intent arrives. Same-site pages
 * can pass a base64 data URL to the bridge registered under JS_BRIDGE_NAME, which checks it,
 * decodes it and hands it to ImageSaver.
 */
package com.elvitix.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/**
 * 轻量 WebView 壳 MainActivity。
 *
 * 设计要点：
 *  1. WebViewClient 同站放行，外站及非 http/https 链接通过 ACTION_VIEW 交给系统打开。
 *  2. `<JS_BRIDGE_NAME>.saveImageBase64` 暴露原生保存图片能力，接收 base64 dataUrl。
 *  3. 触发图片保存前必须做：来源站校验、base64 长度阈值、MIME 白名单、解码大小上限。
 *  4. 深链 `open?target=` 命中合法推荐码时拼成完整 URL 加载。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Views are bound from the layout in onCreate, and every other method assumes that has already
     * happened.
     */
    private lateinit var webView: WebView
    private lateinit var loadingOverlay: View
    private lateinit var errorOverlay: View
    private lateinit var retryButton: Button

    /**
     * This handler only runs hideLoadingFallback, so the overlay timer always fires on the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Hides the loading overlay when no finish or error callback arrives. showLoading arms it, and
     * hideLoading, showError and onDestroy cancel it.
     */
    private val hideLoadingFallback = Runnable { loadingOverlay.visibility = View.GONE }

    /**
     * Host of BASE_URL, computed once. If BASE_URL has no host this is empty, and isSameSite then
     * rejects every host, so all http(s) links open externally and the bridge refuses every save.
     */
    private val baseHost: String by lazy {
        Uri.parse(BuildConfig.BASE_URL).host.orEmpty()
    }

    /** 最近一次由页面/系统拉起的"主 URL"，用于错误重试。 */
    @Volatile
    private var lastMainUrl: String? = null

    /**
     * Page URL as last reported by onPageStarted. It is volatile because the bridge reads it on
     * the WebView's JavaScript thread to check which site asked for a save.
     */
    @Volatile
    private var currentUrl: String? = null

    /**
     * Time of the first back press with no WebView history left.
     */
    private var lastBackPressedAt: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.web_view)
        loadingOverlay = findViewById(R.id.loading_overlay)
        errorOverlay = findViewById(R.id.error_overlay)
        retryButton = findViewById(R.id.retry_button)

        retryButton.setOnClickListener { retryLoad() }

        configureCookies()
        configureWebView()

        // Bridge and client are attached before any loadUrl, so the first page already sees the
        // bridge and goes through the same-site routing.
        webView.addJavascriptInterface(WebAppBridge(), JS_BRIDGE_NAME)
        webView.webViewClient = ShellWebViewClient()

        // A fresh start loads the deep-link page when the launch intent has a valid referral
        // target, else BASE_URL. After recreation the saved WebView history is restored instead,
        // and the intent is not parsed again.
        if (savedInstanceState == null) {
            val deepLinkUrl = deepLinkUrlFromIntent(intent)
            val initialUrl = deepLinkUrl ?: BuildConfig.BASE_URL
            lastMainUrl = initialUrl
            webView.loadUrl(initialUrl)
        } else {
            loadingOverlay.visibility = View.GONE
            webView.restoreState(savedInstanceState)
        }

        registerBackHandler()

        // 检查新版本。
        UpdateChecker.maybeCheck(this, BuildConfig.BASE_URL, BuildConfig.VERSION_CODE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a valid deep link replaces the current page, and onPageStarted later updates
        // lastMainUrl for it.
        deepLinkUrlFromIntent(intent)?.let { webView.loadUrl(it) }
    }

    /**
     * 从 VIEW Intent 中解析 `open?target=` 深链，命中合法推荐码则拼成
     * 完整 URL；其它情况返回 null。
     */
    private fun deepLinkUrlFromIntent(intent: Intent?): String? {
        // Each check returns null on the first mismatch: ACTION_VIEW, then scheme and host
        // compared case-insensitively, then a target query parameter. Example: target=/r/ab12cd
        // yields BASE_URL without trailing slashes plus /r/AB12CD.
        if (intent == null) return null
        if (Intent.ACTION_VIEW != intent.action) return null
        val data = intent.data ?: return null
        if (!"elvitix".equals(data.scheme, ignoreCase = true)) return null
        if (!"open".equals(data.host, ignoreCase = true)) return null

        val target = data.getQueryParameter("target") ?: return null
        val referralCode = referralCodeFromTarget(target) ?: return null

        return BuildConfig.BASE_URL.trimEnd('/') + "/r/" + referralCode
    }

    private fun referralCodeFromTarget(target: String): String? {
        // The text after /r/ must be 1–16 characters and, once uppercased, match REF_CODE_REGEX,
        // which also needs at least 4 letters or digits. So /r/abc and /r/ab-12 both give null.
        if (!target.startsWith("/r/")) return null
        val code = target.substring(3)
        if (code.isEmpty() || code.length > 16) return null
        val upper = code.uppercase()
        return if (REF_CODE_REGEX.matches(upper)) upper else null
    }

    private fun configureCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled only for this WebView instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = false
            textZoom = 100
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = true
            // Appends a space, JS_BRIDGE_NAME, a slash and the app version to the default user
            // agent, so the server and pages can tell they run inside this shell.
            userAgentString = userAgentString + " $JS_BRIDGE_NAME/${BuildConfig.VERSION_NAME}"
        }
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history, and only with no history left does the
                // two-press exit apply.
                when {
                    webView.canGoBack() -> webView.goBack()
                    else -> {
                        val now = System.currentTimeMillis()
                        // Example: presses at 10,000 ms and 11,500 ms exit. A second press at
                        // 12,500 ms instead restarts the window with a new toast.
                        if (now - lastBackPressedAt < EXIT_CONFIRM_WINDOW_MS) {
                            finish()
                        } else {
                            lastBackPressedAt = now
                            Toast.makeText(
                                this@MainActivity,
                                getString(R.string.exit_confirm_toast),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's back/forward list goes into the same bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to persistent storage each time the activity leaves the
        // foreground.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // Cancels the pending fallback first, because it would otherwise touch the overlay after
        // teardown. The WebView is then detached from its parent before it is destroyed.
        mainHandler.removeCallbacks(hideLoadingFallback)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    private fun showLoading() {
        errorOverlay.visibility = View.GONE
        loadingOverlay.visibility = View.VISIBLE
        // Re-arms the fallback so only one is pending. A page that never finishes still loses its
        // overlay after LOADING_TIMEOUT_MS.
        mainHandler.removeCallbacks(hideLoadingFallback)
        mainHandler.postDelayed(hideLoadingFallback, LOADING_TIMEOUT_MS)
    }

    private fun hideLoading() {
        mainHandler.removeCallbacks(hideLoadingFallback)
        loadingOverlay.visibility = View.GONE
    }

    /**
     * Also stops the timer, and the error overlay stays until the next showLoading hides it.
     */
    private fun showError() {
        mainHandler.removeCallbacks(hideLoadingFallback)
        loadingOverlay.visibility = View.GONE
        errorOverlay.visibility = View.VISIBLE
    }

    private fun retryLoad() {
        showLoading()
        // Reloads the last main-frame URL seen by onPageStarted or set at launch.
        webView.loadUrl(lastMainUrl ?: "")
    }

    private fun isSameSite(host: String?): Boolean {
        if (host.isNullOrEmpty() || baseHost.isEmpty()) return false
        // The suffix match needs a leading dot: with baseHost example.com, m.example.com passes
        // but badexample.com does not.
        return host == baseHost || host.endsWith(".$baseHost")
    }

    /**
     * Returns true in both branches, so the WebView never loads the URL itself. A missing handler
     * app only produces a toast.
     */
    private fun openExternally(uri: Uri): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.open_external_failed), Toast.LENGTH_SHORT).show()
            true // 已处理
        }
    }

    // ============= WebViewClient =============

    private inner class ShellWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // A URL without a scheme is left to the WebView.
            val scheme = uri.scheme?.lowercase() ?: return false
            // 非 http/https 一律丢系统处理（mailto:/tel:/sms: 等）
            if (scheme != "http" && scheme != "https") {
                return openExternally(uri)
            }
            // 同站放行
            if (isSameSite(uri.host)) return false
            // 外站交给系统打开
            return openExternally(uri)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // currentUrl feeds the bridge's origin check, and lastMainUrl feeds retryLoad.
            currentUrl = url
            if (url != null) lastMainUrl = url
            showLoading()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            hideLoading()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            // Failed subresources such as images or scripts are ignored, and only the main
            // document switches to the error overlay.
            if (request.isForMainFrame) showError()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Only 5xx responses count, so a 4xx page is shown as the server sent it.
            if (request.isForMainFrame && errorResponse.statusCode in 500..599) {
                showError()
            }
        }
    }

    // ============= JS Bridge =============

    private inner class WebAppBridge {

        /**
         * Called from page JavaScript off the main thread, and answers with a status string: ok,
         * denied, or error: plus a reason. Checks run cheapest first: origin, format, MIME,
         * encoded length, then decoded size.
         */
        @JavascriptInterface
        fun saveImageBase64(dataUrl: String?, fileName: String?): String {
            // 来源站校验：仅允许主站发起保存
            val pageHost = Uri.parse(currentUrl.orEmpty()).host
            // The origin is the page URL from the last onPageStarted, not the calling frame, so an
            // empty or foreign currentUrl means forbidden.
            if (!isSameSite(pageHost)) return "error:forbidden"

            if (dataUrl.isNullOrEmpty()) return "error:empty"
            val commaIdx = dataUrl.indexOf(',')
            // Once the string starts with data:, no comma can sit inside that prefix, so commaIdx
            // is at least 5 when the substring below runs.
            if (!dataUrl.startsWith("data:") || commaIdx < 0) return "error:bad_format"

            val header = dataUrl.substring(5, commaIdx) // e.g. "image/png;base64"
            if (!header.endsWith(";base64")) return "error:bad_format"
            // Example: data:image/PNG;base64,iVBO... gives header image/PNG;base64 and MIME
            // image/png.
            val mime = header.removeSuffix(";base64").lowercase()
            if (mime !in ALLOWED_MIME) return "error:bad_mime"

            val base64Part = dataUrl.substring(commaIdx + 1)
            // Rejects oversized input before any memory is spent on decoding. 12 MiB of bytes
            // encodes to exactly 16 MiB of base64, so this cap sits a little above MAX_BYTES and
            // the byte check below is the exact one.
            if (base64Part.length > MAX_BASE64_LEN) {
                toastMain(getString(R.string.save_image_failed))
                return "error:too_large"
            }

            val bytes = try {
                Base64.decode(base64Part, Base64.DEFAULT)
            } catch (_: IllegalArgumentException) {
                return "error:bad_base64"
            }
            // An empty decode result also returns error:too_large.
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) {
                toastMain(getString(R.string.save_image_failed))
                return "error:too_large"
            }

            val safeFileName = sanitizeFileName(fileName, ImageSaver.extFor(mime))

            // Android 9 及以下需要 WRITE_EXTERNAL_STORAGE 动态权限
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // On API 28 and lower without storage permission, the request dialog is posted to
                // the UI thread and this call returns denied at once. The decoded image is
                // dropped, so the page has to call again after access is granted.
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    runOnUiThread {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            REQ_WRITE_STORAGE
                        )
                    }
                    toastMain(getString(R.string.save_image_need_permission))
                    return "denied"
                }
            }

            // The toast and the returned string both follow ImageSaver's boolean result.
            val ok = ImageSaver.saveToGallery(this@MainActivity, bytes, safeFileName, mime)
            toastMain(if (ok) getString(R.string.save_image_ok) else getString(R.string.save_image_failed))
            return if (ok) "ok" else "error:write_failed"
        }
    }

    private fun toastMain(msg: String) {
        // Bridge calls run off the UI thread, so toasts are posted to it.
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    private fun sanitizeFileName(input: String?, defaultExt: String): String {
        // Keeps only the last segment after either slash and turns every character outside
        // letters, digits, dot, underscore and hyphen into an underscore. It then strips leading
        // and trailing dots and underscores and caps the name at 80 characters. Example with
        // extension png: ../My Pic!.PNG becomes My_Pic_.PNG and keeps its ending, because the
        // check is case-insensitive. A null name becomes image_<millis>.png.
        val base = (input ?: "")
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('.', '_')
            .take(80)
        val safe = if (base.isEmpty()) "image_${System.currentTimeMillis()}" else base
        val lower = safe.lowercase()
        return if (lower.endsWith(".$defaultExt")) safe else "$safe.$defaultExt"
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only reports the outcome; the save is not retried here.
        if (requestCode == REQ_WRITE_STORAGE) {
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            Toast.makeText(
                this,
                if (granted) getString(R.string.save_image_retry)
                else getString(R.string.save_image_denied),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    companion object {
        /** JS Bridge 名称。前端通过 `window.<JS_BRIDGE_NAME>.saveImageBase64(dataUrl, fileName)` 调用。 */
        private const val JS_BRIDGE_NAME = "XingyunApp"

        /**
         * Delay after which showLoading's fallback hides the overlay.
         */
        private const val LOADING_TIMEOUT_MS = 15_000L
        private const val EXIT_CONFIRM_WINDOW_MS = 2_000L
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQ_WRITE_STORAGE = 1001

        /** 12 MiB 原始图片。 */
        private const val MAX_BYTES = 12 * 1024 * 1024

        /** base64 字符长度上限（17 MiB）。 */
        private const val MAX_BASE64_LEN = 17 * 1024 * 1024

        /**
         * MIME types accepted by the bridge, compared after lowercasing.
         */
        private val ALLOWED_MIME = setOf("image/png", "image/jpeg", "image/webp")

        /**
         * Whole-string match applied after uppercasing, so lowercase codes are accepted.
         */
        private val REF_CODE_REGEX = Regex("[A-Z0-9]{4,16}")
    }
}
