/*
 * Hosts one WebView that loads a start URL taken from the launching intent or the configured base
 * URL, with a splash screen and logo only on the start page. Every page is hidden in onPageStarted
 * and shown again only after injected script reports, through the "app" JavaScript interface, that
 * the configured ready element exists, or after a load error. Navigation goes through openUrl,
 * which diverts non-web URIs and excluded URLs before loading in place or starting another
 * instance of this activity. The flags pageComplete and hasError are reset when a page starts, set
 * by the error callback, and read when it finishes. Video downloads pass a URL from page script
 * through a storage-permission check to DownloadManager.
 */
package com.jalrilor.mask

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.design.widget.AppBarLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONObject

import com.likethat.xvideoshot.R
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), AppBrowser {

    // Set once in onCreate from the start URL; it controls the logo, the back-key exit prompt, the
    // splash screen, transitions and the home button.
    private var isStartPage = true
    // Fixed in onCreate; onCreateOptionsMenu hides the download item when this is false.
    private var videoPage = false
    // Kept in a field so the URL survives the permission round trip and onRequestPermissionsResult
    // can resume the download.
    private var videoUrl: String? = null
    // Stamped when fullscreen video closes; handleBack ignores back presses within 100 ms of it.
    private var lastBackTime: Long = 0
    // Time of the last "press back again" toast on the start page; a second press within 2000 ms
    // finishes the activity.
    private var lastExitToastTime: Long = 0
    // When false, excluded URLs are still consumed by handleBrowserUrl but nothing is opened.
    private var openInBrowser = false
    // Gates the start-page progress bar and retry button, and decides whether the splash waits for
    // the ready check or a fixed 2000 ms.
    private var showProgress = false
    // Set by onReceivedError and cleared at each onPageStarted; onPageFinished and onReceivedTitle
    // read it.
    private var hasError = false
    // Starts true so an onPageFinished without a preceding onPageStarted is ignored; it makes
    // onPageFinished act once per started load.
    private var pageComplete = true
    // When false, non-web URIs are swallowed without being opened.
    private var openDownloadsExternally = false
    private val pageController: PageHandler = XvideosPageHandler(this, this)
    private val urlConfig = AppConfigHolder

    // Starts a fresh MainActivity carrying the URL as the "url" extra; onCreate falls back to the
    // base URL when that extra is null or blank.
    companion object UrlLauncher {
        fun openUrl(context: Context, url: String?) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    // Handler() binds to the calling thread's looper, so these schedulers must be called on the
    // main thread.
    private fun scheduleShowWebView(delay: Long) {
        Handler().postDelayed({ showWebView() }, delay)
    }

    private fun scheduleHideSplash(delay: Long) {
        Handler().postDelayed({ hideSplashView() }, delay)
    }

    // evaluateJavascript exists from KitKat on; the javascript: URL fallback never invokes the
    // callback.
    private fun evaluateScript(script: String, callback: ValueCallback<String>?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, callback)
        } else {
            webView.loadUrl("javascript:" + script)
        }
    }

    // Asks the page whether the expected element exists; the answer comes back through the "app" interface.
    private fun sendElementCheck(url: String?, id: String, stage: String) {
        var resolvedId: String

        // The id must be non-empty because id[0] throws on an empty string. For example, ".item"
        // becomes getElementsByClassName('item'), "#main" becomes getElementById('main'), and
        // "video" becomes getElementsByTagName('video').
        if (id[0] == '.') {
            resolvedId = "getElementsByClassName('%s')".format(id.substring(1))
        } else if (id[0] == '#') {
            resolvedId = "getElementById('%s')".format(id.substring(1))
        } else {
            resolvedId = "getElementsByTagName('%s')".format(id)
        }

        // Only the URL is JSON-quoted into a valid JS string literal; id and stage are placed
        // inside single quotes as given. AppInterface.checkElement compares the boolean against
        // "true".
        runScript("""
            var element = document.$resolvedId;
            window.app.checkElement(${JSONObject.quote(url)}, '$id', element !== undefined && element !== null, '$stage');
        """.trimIndent()
        )
    }

    // Case-insensitive exact match against the base URL or the base URL plus "/", "/?" or "/#";
    // the base URL plus "/?q" does not count as the start page.
    private fun checkStartPage(url: String?): Boolean {
        return url.equals(urlConfig.baseUrl, true) ||
                url.equals(urlConfig.baseUrl + "/", true) ||
                url.equals(urlConfig.baseUrl + "/?", true) ||
                url.equals(urlConfig.baseUrl + "/#", true)
    }

    private fun isBlankPage(url: String?): Boolean {
        return url.equals("about:blank", true)
    }

    // The URL must be non-null here. The method returns true for any non-web URI, even when it is
    // not opened, so openUrl stops there either way.
    private fun handleExternalUrl(url: String?): Boolean {
        var handled = false

        if (IntentHelper.instance.isNonWebUri(url!!)) {
            handled = true

            if (openDownloadsExternally) {
                IntentHelper.instance.openUriIfExternal(this, url)
            }
        }

        return handled
    }

    // An excluded URL always ends openUrl's processing; it is only launched externally when
    // openInBrowser is set.
    private fun handleBrowserUrl(url: String?): Boolean {
        var handled = false

        if (urlConfig.isExcludedUrl(url)) {
            handled = true

            if (openInBrowser) {
                BrowserActivity.launch(this, url!!)
            }
        }

        return handled
    }

    // The error.html asset is a format string filled in order with host, description, error code
    // and failing URL, so its specifiers must match those four values. use closes the reader even
    // if formatting throws.
    private fun renderErrorPage(failingUrl: String?, description: String?, errorCode: Int): String {
        application.assets.open("error.html").bufferedReader().use {
            return it.readText().format(
                Uri.parse(failingUrl).host, description, errorCode, failingUrl
            )
        }
    }

    // From M on, a missing permission triggers a request, and the download continues in
    // onRequestPermissionsResult. Below M, storage permission is granted at install time.
    private fun requestDownloadPermission(url: String?) {
        videoUrl = url

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasStoragePermission()) {
                downloadCurrentVideo()
            }
        } else {
            downloadCurrentVideo()
        }
    }

    // On the start page, a press at t=10000 with lastExitToastTime=0 shows the toast; a press at
    // t=11500 (1500 < 2000) finishes; a press at t=13000 would toast again. Other pages finish on
    // the first press.
    private fun handleBack() {
        val now = System.currentTimeMillis()

        if (now - lastBackTime < 100) {
            return
        }

        if (isStartPage && now - lastExitToastTime > 2000) {
            lastExitToastTime = now
            Toast.makeText(this, R.string.press_back_key_quit, Toast.LENGTH_SHORT).show()
        } else {
            finish()
        }
    }

    // Besides checking, this starts the permission request with code 1, which
    // onRequestPermissionsResult matches.
    private fun hasStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
            return false
        }

        return true
    }

    private fun hideSplashView() {
        splashView.visibility = View.GONE
        appBarLayout.visibility = View.VISIBLE
    }

    // INVISIBLE rather than GONE keeps the WebView laid out while its page loads behind the splash
    // or toolbar.
    private fun showWebView() {
        webView.visibility = View.VISIBLE
        expandToolbar()
    }

    private fun hideWebView() {
        webView.visibility = View.INVISIBLE
        collapseToolbar()
    }

    // The toolbar's parent must be an AppBarLayout for this cast. These flags let the toolbar
    // scroll away, reappear on any upward scroll and snap fully open or closed; posting defers the
    // change past the current message.
    private fun expandToolbar() {
        Handler().postDelayed({
            (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            appBarLayout.requestLayout()
        }, 0L)
    }

    // Clearing every scroll flag pins the toolbar while the page is hidden.
    private fun collapseToolbar() {
        Handler().postDelayed({
            (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags = 0
            appBarLayout.requestLayout()
        }, 0L)
    }

    // On the start page the logo is removed while the field is open; hideSearch restores it.
    private fun showSearchBar() {
        if (isStartPage) {
            supportActionBar?.setLogo(null)
        }

        searchEditText.visibility = View.VISIBLE
        ActivityValidator.showKeyboard(this, searchEditText)
    }

    // Also runs when the field loses focus.
    private fun hideSearch() {
        ActivityValidator.hideKeyboard(this, searchEditText)
        searchEditText.visibility = View.GONE

        if (isStartPage) {
            supportActionBar?.setLogo(R.drawable.title_logo)
        }
    }

    // Blank input leaves the field open; otherwise the keyword goes to pageController.loadWithKey.
    private fun submitSearchText() {
        if (searchEditText.text.isNullOrBlank()) {
            return
        }

        hideSearch()
        pageController.loadWithKey(searchEditText.text.toString())
    }

    // Needs the videoUrl stored by requestDownloadPermission, or it shows a "no video" toast.
    private fun downloadCurrentVideo() {
        if (videoUrl.isNullOrBlank()) {
            Toast.makeText(this, getString(R.string.no_video), Toast.LENGTH_LONG).show()
            return
        }

        if (!StorageChecker.checkExternalStorage(this, false)) {
            return
        }

        val uri = Uri.parse(videoUrl)
        // The name is "video_", then Md5Hasher's hash of the URI path, then the last segment's
        // extension, with "mp4" when none is found. A path ending in "clip.webm" gives
        // "video_<hash>.webm".
        val fileName = "video_${Md5Hasher.hash(uri.path)}.${
        DownloadsUtil.getFileExtension(uri.lastPathSegment) ?: "mp4"
        }"
        val downloadPath = "${urlConfig.downloadFolder}/" + fileName
        val downloadFile = DownloadsUtil.getDownloadFile(downloadPath)

        // An existing file at the same path is reported as already downloaded, and no request is
        // made.
        if (downloadFile != null && downloadFile.exists()) {
            IntentHelper.instance.showSnackbar(this, R.string.downloaded_video)
            return
        }

        // getSystemService can return null, hence the nullable cast and the toast.
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        if (downloadManager == null) {
            Toast.makeText(this, getString(R.string.failed_to_launch_downloader), Toast.LENGTH_LONG).show()
            return
        }

        // Inside with, this is the Request; it is limited to Wi-Fi, and its notification stays
        // after completion.
        with(DownloadManager.Request(uri)) {
            allowScanningByMediaScanner()
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            setTitle(fileName)
            // Saves under the public Downloads directory inside the configured download folder.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadPath)

            // Sends the WebView's cookies for this URL, so the download uses the same session as
            // the page.
            addRequestHeader("Cookie", CookieManager.getInstance().getCookie(videoUrl))
            downloadManager.enqueue(this)
        }

        IntentHelper.instance.showSnackbar(this, R.string.downloading_video)
    }

    // Exposed to page script as window.browser. Interface methods run off the main thread, so each
    // posts its work to the WebView.
    private inner class AppBrowserInterface {
        @SuppressLint("unused")
        @JavascriptInterface
        fun refresh() {
            webView.post({ webView.reload() })
        }

        @SuppressLint("unused")
        @JavascriptInterface
        fun load(url: String) {
            // Goes through openUrl with newTab false, so the external and excluded checks still
            // apply.
            webView.post({
                openUrl(url, false)
            })
        }
    }

    // Exposed as window.app; sendElementCheck and page script call back through it.
    private inner class AppInterface {
        @SuppressLint("unused")
        @JavascriptInterface
        fun checkElement(url: String?, id: String?, result: String?, stage: String?) {
            // Acts only on the onPageFinished stage, when the id is the URL's configured ready
            // selector and the element was found. Otherwise the WebView stays hidden from
            // onPageStarted.
            webView.post {
                if (stage.equals("onPageFinished", true) &&
                    id.equals(urlConfig.getReadyElementSelector(url), true) &&
                    result.equals("true", true)
                ) {
                    // With showProgress, the splash on the start page waits for this check instead
                    // of the fixed 2000 ms in onCreate.
                    if (showProgress && checkStartPage(url)) {
                        scheduleHideSplash(500)
                    }

                    pageController.onPageFinished(url)
                    scheduleShowWebView(500)
                }
            }
        }

        @SuppressLint("unused")
        @JavascriptInterface
        fun clearCache() {
            // Asks first; on confirmation it clears the cache including disk files, then all
            // cookies, using removeAllCookies from Lollipop on and the deprecated call before.
            webView.post({
                HtmlAlertDialog(this@MainActivity).
                    setTitle(R.string.clear_cache_title).
                    setMessage(R.string.clear_cache_message).
                    setPositiveButton(android.R.string.yes, { _, _ ->
                        webView.clearCache(true)
                        with(CookieManager.getInstance()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                removeAllCookies(null)
                            } else {
                                @Suppress("DEPRECATION")
                                removeAllCookie()
                            }
                        }
                    }).
                    setNegativeButton(android.R.string.no, null).
                    show()
            })
        }

        @SuppressLint("unused")
        @JavascriptInterface
        fun downloads() {
            webView.post({ IntentHelper.instance.openDownloads(this@MainActivity) })
        }

        @SuppressLint("unused")
        @JavascriptInterface
        fun about() {
            webView.post({ AboutDialog.INSTANCE.showAboutDialog(this@MainActivity) })
        }

        @SuppressLint("unused")
        @JavascriptInterface
        fun downloadVideoFile(url: String?) {
            // Receives the video URL from the page; the download menu item runs the page's
            // downloadVideoFile() script.
            webView.post({ requestDownloadPermission(url) })
        }
    }

    // Runs without waiting for a result.
    override fun runScript(script: String) {
        evaluateScript(script, null)
    }

    // Order matters: non-web URIs, then excluded URLs, then a new activity or an in-place load.
    // The first two consume the URL even when nothing is opened.
    override fun openUrl(url: String?, newTab: Boolean) {
        if (handleExternalUrl(url)) {
            return
        }

        if (handleBrowserUrl(url)) {
            return
        }

        if (newTab) {
            UrlLauncher.openUrl(this, url)
            return
        }

        webView.loadUrl(url)
    }

    // Non-start pages slide out to the right; the start page keeps the default exit.
    override fun finish() {
        super.finish()

        if (!isStartPage) {
            overridePendingTransition(R.anim.stable, R.anim.right_out)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with AppTheme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        var startUrl: String? = intent.getStringExtra("url")

        if (startUrl.isNullOrBlank()) {
            startUrl = urlConfig.baseUrl
        }

        isStartPage = checkStartPage(startUrl)
        videoPage = urlConfig.isVideoUrl(startUrl)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if (isStartPage) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.btn_main_sidebar)
            supportActionBar?.setLogo(R.drawable.title_logo)
        } else {
            supportActionBar?.title = null
        }

        // Retry reloads the start URL, not whatever page failed.
        retryButton.setOnClickListener({
            retryButton.visibility = View.INVISIBLE
            webView.loadUrl(startUrl)
        })

        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideSearch()
            }
        }

        // Only the IME search action is consumed; other actions fall through to default handling.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    submitSearchText()
                    true
                }
                else -> false
            }
        }

        with(webView) {
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // The controller decides using both the target URL and the page currently
                    // shown.
                    return pageController.shouldOverrideUrl(url, view?.url)
                }

                override fun onReceivedError(
                    view: WebView?, errorCode: Int, description: String?, failingUrl: String?
                ) {
                    hasError = true
                    // Replaces the content with the rendered error page, passing the failing URL
                    // as the history URL.
                    view?.loadDataWithBaseURL(
                        null, renderErrorPage(failingUrl, description, errorCode),
                        "text/html", "UTF-8", failingUrl
                    )
                }

                // HTTP error statuses do not set hasError, so such pages go through the normal
                // ready check.
                @SuppressLint("NewApi")
                override fun onReceivedHttpError(
                    view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
                ) {
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // about:blank loads leave the page state and visibility untouched.
                    if (isBlankPage(url)) {
                        return
                    }

                    pageComplete = false
                    hasError = false
                    // Resets per-page state and hides the WebView until checkElement or the error
                    // path shows it again.
                    hideWebView()

                    if (!checkStartPage(url)) {
                        // Off the start page, the old title is cleared until onReceivedTitle
                        // supplies the filtered one.
                        toolbar.title = null
                    }

                    if (showProgress && checkStartPage(url)) {
                        progressBar.visibility = View.VISIBLE
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Extra finish callbacks for the same load are ignored.
                    if (pageComplete) {
                        return
                    }

                    pageComplete = true

                    // On error the page is still shown after 500 ms so the error page is visible;
                    // the start page with progress also gets the retry button.
                    if (hasError) {
                        if (showProgress && checkStartPage(url)) {
                            progressBar.visibility = View.INVISIBLE
                            progressBar.progress = 0
                            retryButton.visibility = View.VISIBLE
                        }

                        scheduleShowWebView(500)
                        return
                    }

                    // Success path: the WebView becomes visible only once the injected check calls
                    // back through AppInterface.checkElement.
                    sendElementCheck(url, urlConfig.getReadyElementSelector(url), "onPageFinished")
                }
            }

            webChromeClient = object : WebChromeClient() {
                // The fullscreen video view, added over the activity content while it plays.
                private var customView: View? = null

                override fun onHideCustomView() {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    this@MainActivity.findViewById<ViewGroup>(android.R.id.content).removeView(customView)
                    customView = null
                    // Makes handleBack ignore a back press arriving within 100 ms of leaving
                    // fullscreen.
                    lastBackTime = System.currentTimeMillis()
                }

                override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                    customView = view
                    this@MainActivity.findViewById<ViewGroup>(android.R.id.content).addView(customView)
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    // Sensor orientation allows landscape while the video is fullscreen;
                    // onHideCustomView forces portrait again.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }

                @SuppressLint("NewApi")
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Logs page console output as "LEVEL: message @ line: source". Returning true
                    // marks the message as handled.
                    val logLevel = when (consoleMessage?.messageLevel()) {
                        ConsoleMessage.MessageLevel.DEBUG -> "DEBUG"
                        ConsoleMessage.MessageLevel.WARNING -> "WARNING"
                        ConsoleMessage.MessageLevel.LOG -> "LOG"
                        ConsoleMessage.MessageLevel.ERROR -> "ERROR"
                        ConsoleMessage.MessageLevel.TIP -> "TIP"
                        else -> "UNKNOWN"
                    }

                    val logMessage = "%s: %s @ %s: %s".format(
                        logLevel,  // level = { DEBUG, ERROR, LOG, TIP, WARNING }
                        consoleMessage?.message(), consoleMessage?.lineNumber().toString(),
                        consoleMessage?.sourceId()
                    )

                    Log.d("MainActivity", logMessage)
                    return true
                }

                override fun getDefaultVideoPoster(): Bitmap {
                    // A blank 10×10 bitmap replaces the WebView's default video poster.
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // The start page keeps its logo, and error pages keep no title.
                    if (isStartPage || hasError) {
                        return
                    }

                    toolbar.title = pageController.filterTitle(view?.url, title)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Progress is shown only for the start page with showProgress, and only while
                    // the bar is visible; it is animated from N on.
                    if (!showProgress || !checkStartPage(view?.url)) {
                        return
                    }

                    if (progressBar.visibility == View.VISIBLE) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            progressBar.setProgress(newProgress, true)
                        } else {
                            progressBar.progress = newProgress
                        }
                    }
                }

                override fun onCreateWindow(
                    view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
                ): Boolean {
                    return true
                }
            }

            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            try {
                settings.javaScriptEnabled = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The configured user agent applies to every request from this WebView.
            settings.userAgentString = urlConfig.userAgent

            // These names must match window.app and window.browser in page script, and
            // sendElementCheck calls window.app.
            addJavascriptInterface(AppInterface(), "app")
            addJavascriptInterface(AppBrowserInterface(), "browser")
            // Consuming long clicks stops the WebView's default long-press handling.
            setOnLongClickListener { true }
        }

        val cookieManager = CookieManager.getInstance()
        // Cookies from the controller are set for the start URL before the first load, so the
        // first request carries them.
        val cookies = pageController.getCookies(startUrl)

        if (cookies != null) {
            for (cookie in cookies) {
                cookieManager.setCookie(startUrl, cookie)
            }
        }

        webView.loadUrl(startUrl)

        // Non-start pages drop the splash at once. The start page animates the logo, and without
        // showProgress it hides the splash after 2000 ms whether or not the page is ready.
        if (!isStartPage) {
            hideSplashView()
        } else {
            logoView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo))

            if (!showProgress) {
                scheduleHideSplash(2000)
            }
        }

        if (isStartPage) {
            // The start page appears without an animation; other pages slide in from the right.
            overridePendingTransition(0, 0)
        } else {
            overridePendingTransition(R.anim.right_in, R.anim.stable)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        // videoPage reflects only the start URL, so the item's visibility doesn't change when
        // navigating inside this activity.
        if (!videoPage && menu != null) {
            menu.findItem(R.id.action_download_video)?.isVisible = false
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The page's onBackKeyPressed() gets the first chance. Only the JSON result "true"
                // consumes the key; any other value, including "null" when the function is
                // missing, goes to handleBack.
                webView.evaluateJavascript(
                    "onBackKeyPressed()",
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String) {
                            if (value == "true") {
                                return
                            }

                            handleBack()
                        }
                    }
                )
            } else {
                handleBack()
            }

            // The back key is always consumed here, so the system never handles it directly.
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // On the start page the home button runs the page's side-menu script; elsewhere it
            // closes this activity.
            android.R.id.home -> if (isStartPage) {
                runScript("toggleSideMenu()")
            } else {
                finish()
            }

            R.id.action_search -> {
                // The first tap opens the search field, and a second tap submits it.
                if (searchEditText.visibility != View.VISIBLE) {
                    showSearchBar()
                } else {
                    submitSearchText()
                }
            }

            R.id.action_download_video -> {
                runScript("downloadVideoFile()")
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Code 1 matches hasStoragePermission. An empty grantResults, as when the request is
        // cancelled, gives null and starts no download.
        if (requestCode == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            downloadCurrentVideo()
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
