/*
 * Robolectric tests that launch BrowserActivity on an off-site URL and then play the web view's
 * part by hand. They call the captured WebViewClient and WebChromeClient callbacks, press buttons
 * and menu items, and check the loads, intents and view states that follow. Entries pushed into
 * the shadow web view's history give the back and forward buttons a position to work from.
 * AppTestSupport.idle advances the main looper so posted or delayed work has run before each
 * assertion.
 */
package com.jalrilor.mask;

import static com.jalrilor.mask.AppTestSupport.idle;
import static com.jalrilor.mask.AppTestSupport.launch;
import static com.jalrilor.mask.AppTestSupport.page;
import static com.jalrilor.mask.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.likethat.xvideoshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * The host of both URLs is neither the site domain nor under it, so
     * AppConfigHolder.isExcludedUrl is true for them; the error-page test expects this host in its
     * message.
     */
    private static final String PAGE = "https://elsewhere.example/page";
    private static final String NEXT = "https://elsewhere.example/next";

    @Test
    public void loadsItsUrlAndFollowsThePage() {
        BrowserActivity activity = launch(BrowserActivity.class, PAGE).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progress = activity.findViewById(R.id.progressBar);
        View bar = activity.findViewById(R.id.navigationBar);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // The shadow web view loads nothing itself, so the page lifecycle is driven by calling the
        // client directly; the progress bar is expected visible between start and finish.
        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, PAGE);
        // Advancing the looper 500 ms lets any posted or delayed step from onPageFinished run;
        // with nothing in the history yet, the navigation bar is expected to stay GONE.
        idle(500);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Next page");
        assertEquals("Next page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        shadowOf(webView).pushEntryToHistory(PAGE);
        // History now holds PAGE then NEXT, with NEXT current, so after the next finish back is
        // expected enabled and forward disabled.
        shadowOf(webView).pushEntryToHistory(NEXT);
        client.onPageFinished(webView, NEXT);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(activity.findViewById(R.id.backButton).isEnabled());
        assertFalse(activity.findViewById(R.id.forwardButton).isEnabled());
        // goBack moves the shadow history to PAGE; the buttons are checked only after another
        // onPageFinished, the callback where their state is expected to be refreshed.
        activity.findViewById(R.id.backButton).performClick();
        assertEquals(PAGE, webView.getUrl());
        client.onPageFinished(webView, PAGE);
        assertTrue(activity.findViewById(R.id.forwardButton).isEnabled());
        activity.findViewById(R.id.forwardButton).performClick();
        assertEquals(NEXT, webView.getUrl());
    }

    @Test
    public void menuSharesRefreshesOpensAndHomeFinishes() {
        BrowserActivity activity = launch(BrowserActivity.class, PAGE).get();
        WebView webView = webView(activity);

        // Share is expected to wrap a send intent carrying the page URL as EXTRA_TEXT inside a
        // chooser, so the URL is read from the chooser's EXTRA_INTENT.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_in_browser));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE, view.getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonWebSchemesGoToOtherAppsAndErrorsShowTheEncodedErrorPage() throws Exception {
        BrowserActivity activity = launch(BrowserActivity.class, PAGE).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An ordinary https link returns false, so the web view loads it, while a tel: link
        // returns true and is handed to another app as a view intent with the same data.
        assertFalse(client.shouldOverrideUrlLoading(webView, NEXT));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
        // The page's bridge loads as a link would: a local file goes to other apps, not into this view.
        page(activity, "browser", "load", "file:///sdcard/secret.html");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("file:///sdcard/secret.html", shadowOf(activity).getNextStartedActivity().getDataString());
        page(activity, "browser", "load", NEXT);
        assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());

        // Error -6 with a description holding angle brackets: the HTML given to
        // loadDataWithBaseURL is expected to name the host, escape < and > as entities, append the
        // code in parentheses and include the failed URL.
        client.onReceivedError(webView, -6, "refused <here>", PAGE);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("elsewhere.example is not reachable"));
        assertTrue(page.contains("refused &lt;here&gt; (error -6)"));
        assertTrue(page.contains(PAGE));
    }

    @Test
    public void barsHideWhenThePageIsScrolled() {
        BrowserActivity activity = launch(BrowserActivity.class, PAGE).get();
        WebView webView = webView(activity);
        View bar = activity.findViewById(R.id.navigationBar);
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(NEXT);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, NEXT);
        idle(0);
        // After a finish with history to move through, the navigation bar is expected to carry
        // BottomBarBehavior and the toolbar to scroll away with the content.
        assertTrue(((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getBehavior() instanceof BottomBarBehavior);
        int flags = ((AppBarLayout.LayoutParams) activity.findViewById(R.id.toolbar).getLayoutParams()).getScrollFlags();
        assertTrue((flags & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) != 0);

        long time = SystemClock.uptimeMillis();
        // A press at y=500 followed 10 ms later by a move to y=400 is a 100 px upward drag; after
        // 600 ms of looper time the bar is expected hidden, and a new page start takes the
        // behavior off again.
        webView.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 500, 0));
        webView.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
        idle(600);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        idle(0);
        assertNull(((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getBehavior());
    }
}
