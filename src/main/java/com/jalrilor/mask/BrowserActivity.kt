/*
 * Hosts a WebView browser started with a URL extra, with a toolbar, a progress bar, a back/forward
 * navigation bar and a share/refresh/open menu. The WebViewClient callbacks drive this chrome.
 * Page start pins the bars and shows progress. Page finish refreshes the navigation buttons, lets
 * the bars scroll away for real pages and hides the progress bar after a delay. Load errors are
 * replaced by a local HTML template, and URL navigations are first offered to IntentHelper, which
 * can claim them. Page scripts can call load and refresh through a JavaScript object named
 * browser.
 */
package com.jalrilor.mask

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
import android.support.design.widget.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import android.support.design.widget.AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import com.likethat.xvideoshot.R

class BrowserActivity : AppCompatActivity() {
    /**
     * Reads the error.html asset and fills it with String.format in this order: page host, error
     * description, error code, failing URL. The three strings are HTML-escaped, and any that is
     * null prints as the text null.
     */
    private fun buildErrorPage(
        url: String?,
        description: String?,
        errorCode: Int
    ): String =
        application.assets.open("error.html").bufferedReader().use { it.readText() }.format(
            htmlEncodeOrNull(Uri.parse(url).host),
            htmlEncodeOrNull(description),
            errorCode,
            htmlEncodeOrNull(url)
        )

    private fun htmlEncodeOrNull(text: String?): String? = text?.let { TextUtils.htmlEncode(it) }

    /**
     * Kotlin's nullable equals returns false for a null url, so null never counts as about:blank.
     */
    private fun isAboutBlank(url: String?): Boolean = url.equals("about:blank", ignoreCase = true)

    /**
     * Back is allowed unless there is no earlier entry or the only earlier entry is about:blank.
     * Example: history [about:blank, page] at index 1 gives false, and [pageA, pageB] at index 1
     * gives true without asking the WebView. At any other index the WebView's own canGoBack
     * decides, and a null WebView gives false.
     */
    private fun canGoBack(webView: WebView?): Boolean {
        val backForwardList = webView?.copyBackForwardList()
        if (backForwardList != null && backForwardList.currentIndex == 1) {
            // Going back to an initial about:blank entry makes no sense
            if (isAboutBlank(backForwardList.getItemAtIndex(0).url)) return false
        } else if (webView == null || !webView.canGoBack()) {
            return false
        }
        return true
    }

    /**
     * Uses the same check as the back button, so going back never lands on the initial about:blank
     * entry.
     */
    private fun goBackIfPossible(webView: WebView?) {
        if (!canGoBack(webView)) return
        webView?.goBack()
    }

    /**
     * The whole navigation bar is hidden when neither direction is possible and shown otherwise,
     * with each button enabled to match.
     */
    private fun updateNavigationButtons(webView: WebView?) {
        val backPossible = canGoBack(webView)
        val forwardPossible = webView?.canGoForward() == true
        findViewById<ConstraintLayout>(R.id.navigationBar).visibility =
            if (backPossible || forwardPossible) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.backButton).isEnabled = backPossible
        findViewById<ImageButton>(R.id.forwardButton).isEnabled = forwardPossible
    }

    /**
     * Posting with zero delay runs the change after the current WebView callback returns. The
     * toolbar gets scroll, enter-always and snap flags so it can scroll off with the content, and
     * the bottom bar gets BottomBarBehavior. requestLayout makes both parent layouts apply the new
     * params.
     */
    private fun applyHideBars() {
        Handler().postDelayed({
            (findViewById<Toolbar>(R.id.toolbar).layoutParams as AppBarLayout.LayoutParams).apply {
                scrollFlags = SCROLL_FLAG_SCROLL or SCROLL_FLAG_ENTER_ALWAYS or SCROLL_FLAG_SNAP
            }
            findViewById<AppBarLayout>(R.id.appBarLayout).requestLayout()
            (findViewById<ConstraintLayout>(R.id.navigationBar).layoutParams as CoordinatorLayout.LayoutParams).apply {
                behavior = BottomBarBehavior(this@BrowserActivity, null)
            }
            findViewById<ConstraintLayout>(R.id.navigationBar).requestLayout()
        }, 0)
    }

    /**
     * Reverse of applyHideBars: clearing the flags and the behavior keeps both bars fixed in place
     * while a page loads.
     */
    private fun applyShowBars() {
        Handler().postDelayed({
            (findViewById<Toolbar>(R.id.toolbar).layoutParams as AppBarLayout.LayoutParams).apply {
                scrollFlags = 0
            }
            findViewById<AppBarLayout>(R.id.appBarLayout).requestLayout()
            (findViewById<ConstraintLayout>(R.id.navigationBar).layoutParams as CoordinatorLayout.LayoutParams).apply {
                behavior = null
            }
            findViewById<ConstraintLayout>(R.id.navigationBar).requestLayout()
        }, 0)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle(null as CharSequence?)
        }

        // The WebView is set up in one chain: clients, settings and the script object first, then
        // the button listeners, then the initial load of the url extra.
        findViewById<NestedWebView>(R.id.webView).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    updateNavigationButtons(view)
                    // The bars become scrollable only for real pages, so a blank page keeps them
                    // pinned.
                    if (!isAboutBlank(url)) applyHideBars()
                    // The bar stays visible for 500 ms, then hides and resets to 0. While it is
                    // invisible, onProgressChanged ignores updates.
                    Handler().postDelayed({
                        this@BrowserActivity.findViewById<ProgressBar>(R.id.progressBar).apply {
                            visibility =
                                View.INVISIBLE
                            progress = 0
                        }
                    }, 500)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    updateNavigationButtons(view)
                    // Each new load pins the bars back in view and shows the progress bar again.
                    applyShowBars()
                    this@BrowserActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    // Shows the local error page in place of the failed one, with failingUrl given
                    // as the history URL for that entry.
                    view?.apply {
                        loadDataWithBaseURL(
                            null,
                            buildErrorPage(failingUrl, description, errorCode),
                            "text/html",
                            "UTF-8",
                            failingUrl
                        )
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    // HTTP error statuses get no special handling, so the server's own response is
                    // displayed.
                    return
                }

                // Returning true stops the WebView from loading the URL. The result comes from
                // IntentHelper.openUriIfExternal, so any URL it claims is not loaded here.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?)
                        : Boolean = IntentHelper.instance.openUriIfExternal(this@BrowserActivity, url!!)
            }
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Maps the console level to a label and logs the message, line and source
                    // under the BrowserActivity tag. Returning true marks the message as handled.
                    val severityLevelLabel =
                        when (consoleMessage?.messageLevel()) {
                            MessageLevel.LOG -> "LOG"
                            MessageLevel.ERROR -> "ERROR"
                            MessageLevel.TIP -> "TIP"
                            MessageLevel.WARNING -> "WARNING"
                            MessageLevel.DEBUG -> "DEBUG"
                            else -> "UNKNOWN"
                        }
                    Log.d(
                        "BrowserActivity", "%s: %s @ %s: %s".format(
                            severityLevelLabel, consoleMessage?.message(),
                            consoleMessage?.lineNumber().toString(), consoleMessage?.sourceId()
                        )
                    )
                    return true
                }

                // Window-open requests report true without using resultMsg, so no second WebView
                // is attached.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean = true

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    this@BrowserActivity.findViewById<ProgressBar>(R.id.progressBar).apply {
                        // Updates are skipped while the bar is hidden, which keeps the reset value
                        // of 0 until the next page start shows it. From API 24 (N) the change is
                        // animated.
                        if (visibility == View.VISIBLE) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                setProgress(newProgress, true)
                            } else {
                                progress = newProgress
                            }
                        }
                    }
                }

                override fun onReceivedTitle(view: WebView?, newTitle: String?) {
                    // A title change also refreshes the navigation buttons from the current
                    // history.
                    this@BrowserActivity.findViewById<Toolbar>(R.id.toolbar).title = newTitle
                    updateNavigationButtons(view)
                }
            }
            with(settings) {
                builtInZoomControls = false
                displayZoomControls = false
                // A failure to enable JavaScript is only printed, and setup continues.
                try {
                    javaScriptEnabled = true
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }
            // Exposed to page scripts as window.browser. These methods run off the UI thread, so
            // each one posts its WebView work to the view. load lets IntentHelper claim the URL
            // before loading it in place.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun load(url: String) {
                    post { if (!IntentHelper.instance.openUriIfExternal(this@BrowserActivity, url)) loadUrl(url) }
                }

                @JavascriptInterface
                @Suppress("UNUSED")
                fun refresh() {
                    post { reload() }
                }
            }, "browser")
        }.apply webView@{
            // Both buttons start disabled until a page callback calls updateNavigationButtons.
            // Back goes through goBackIfPossible, so about:blank is skipped.
            this@BrowserActivity.findViewById<ImageButton>(R.id.backButton).apply {
                isEnabled = false
                setOnClickListener { goBackIfPossible(this@webView) }
            }
            this@BrowserActivity.findViewById<ImageButton>(R.id.forwardButton).apply {
                isEnabled = false
                setOnClickListener { this@webView.goForward() }
            }
        }.loadUrl(intent.getStringExtra("url"))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.browser, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home closes the activity. Share and open-in-browser pass the WebView's current URL to
     * IntentHelper, refresh reloads the page, and any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_share -> {
                IntentHelper.instance.shareText(this, findViewById<NestedWebView>(R.id.webView).url)
                true
            }
            R.id.action_refresh -> {
                findViewById<NestedWebView>(R.id.webView).reload()
                true
            }
            R.id.action_open_in_browser -> {
                IntentHelper.instance.openUrl(this, findViewById<NestedWebView>(R.id.webView).url)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object Launcher {
        /**
         * Starts BrowserActivity with the URL stored under the url extra, which onCreate loads.
         */
        fun launch(fromContext: Context, url: String) {
            Intent(fromContext, BrowserActivity::class.java).apply {
                putExtra("url", url)
            }.run(fromContext::startActivity)
        }
    }
}
