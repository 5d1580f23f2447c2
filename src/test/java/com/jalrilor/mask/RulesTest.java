/*
 * Robolectric tests that pin down the app's rules for routing links, filtering titles, classifying
 * site URLs, short hashing, file extensions, count labels, web schemes, download notices, the
 * bottom bar and the top activity. Page-handler tests share the handler and the opened list, which
 * its fake browser fills. JUnit builds a new RulesTest for each test, so opened starts empty every
 * time. The download test uses the helpers below: enqueue a request on Robolectric's
 * DownloadManager, optionally set its status, then broadcast its completion.
 */
package com.jalrilor.mask;

import static com.jalrilor.mask.AppTestSupport.BASE;
import static com.jalrilor.mask.AppTestSupport.findText;
import static com.jalrilor.mask.AppTestSupport.idle;
import static com.jalrilor.mask.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.likethat.xvideoshot.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** The tabs that XvideosPageHandler asks its browser for, as "url new|same". */
    private final List<String> opened = new ArrayList<>();
    /**
     * The fake browser ignores scripts and only records openUrl calls, so each test can see which
     * links went to a tab and in what order.
     */
    private final PageHandler handler = new XvideosPageHandler(RuntimeEnvironment.getApplication(), new AppBrowser() {
        @Override
        public void runScript(String script) {
        }

        @Override
        public void openUrl(String url, boolean newTab) {
            // A call for BASE + "/video2/b" with newTab true is stored as BASE + "/video2/b new",
            // so one list comparison checks the URLs, the tab flags and the order.
            opened.add(url + (newTab ? " new" : " same"));
        }
    });

    @Test
    public void pageHandlerKeepsSectionPagesInPlaceAndSendsTheRestToNewTabs() {
        // Each false case loads in place: a deeper page under the same section, a change-language
        // or change-country page on either side, one video page to another, or the same URL.
        assertFalse(handler.shouldOverrideUrl(BASE + "/best/2024-01", BASE + "/best"));
        assertFalse(handler.shouldOverrideUrl(BASE + "/tags/a", BASE + "/change-language/de"));
        assertFalse(handler.shouldOverrideUrl(BASE + "/change-country/fr", BASE + "/tags/a"));
        assertFalse(handler.shouldOverrideUrl(BASE + "/tags/a", BASE + "/change-country/fr"));
        assertFalse(handler.shouldOverrideUrl(BASE + "/video2/b", BASE + "/video1/a"));
        assertFalse(handler.shouldOverrideUrl(BASE + "/tags/a", BASE + "/tags/a"));
        // A false result never opens a tab.
        assertTrue(opened.isEmpty());

        // Links that leave the current section return true, and the handler opens each one in a
        // new tab itself.
        assertTrue(handler.shouldOverrideUrl(BASE + "/best/2024-01", BASE + "/tags"));
        assertTrue(handler.shouldOverrideUrl(BASE + "/video2/b", BASE + "/tags/a"));
        // Off the site, a video-like path is neither rewritten nor kept in place.
        assertTrue(handler.shouldOverrideUrl("https://other.example/video1/x/a", BASE + "/video1/a"));
        assertEquals(List.of(BASE + "/best/2024-01 new", BASE + "/video2/b new", "https://other.example/video1/x/a new"), opened);
    }

    @Test
    public void titlesThatAreUrlsAreDroppedAndOnlyTheExactSuffixIsStripped() {
        // A title that is a URL is dropped even when its scheme is upper-case. A null title also
        // gives null.
        assertNull(handler.filterTitle(BASE, "HTTPS://www.xvideos.com/"));
        assertNull(handler.filterTitle(BASE, "http://a"));
        assertNull(handler.filterTitle(BASE, null));
        // A title ending in this text comes back unchanged.
        assertEquals("Clip - xvideos.com", handler.filterTitle(BASE, "Clip - xvideos.com"));
    }

    @Test
    public void siteConfigurationTellsTheSiteAndItsVideoPagesApart() {
        SiteSettings config = AppConfigHolder.INSTANCE;
        // Host matching ignores case and accepts subdomains. A host that only ends in the site
        // name, or a path with no host, counts as excluded.
        assertFalse(config.isExcludedUrl("https://XVIDEOS.com/tags"));
        assertFalse(config.isExcludedUrl("https://static.xvideos.com/a.js"));
        assertTrue(config.isExcludedUrl("https://notxvideos.com/"));
        assertTrue(config.isExcludedUrl("/relative/path"));
        // A video page is /videoN followed by exactly one segment, matched without regard to case.
        // An extra segment, or "video" under another path, does not match.
        assertTrue(config.isVideoUrl(BASE + "/VIDEO7/title"));
        assertFalse(config.isVideoUrl(BASE + "/video7/x/title"));
        assertFalse(config.isVideoUrl(BASE + "/tags/video"));
    }

    @Test
    public void shortHashIsTheLastDigitOfEachGroupOfTheMd5() throws Exception {
        // Known short hashes for two inputs, each eight hex characters long.
        assertEquals("d904088e", Md5Hasher.hash(""));
        assertEquals("18206d12", Md5Hasher.hash("abc"));

        // Threads that hash at the same time each get their own input's hash.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> results = new ArrayList<>();
        for (String value : new String[] {"", "abc"}) {
            String expected = Md5Hasher.hash(value);
            results.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    if (!expected.equals(Md5Hasher.hash(value))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            // get() waits for each worker to finish and rethrows anything it threw.
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    @Test
    public void fileExtensionIsTheLowerCasedTextAfterTheLastDot() {
        // Only the text after the last dot counts, so the dot in the folder name is ignored and
        // the result is lower-cased. A trailing dot gives "", while no dot, an empty name or null
        // gives null.
        assertEquals("mp4", DownloadsUtil.getFileExtension("a.b/c.MP4"));
        assertEquals("", DownloadsUtil.getFileExtension("clip."));
        assertNull(DownloadsUtil.getFileExtension("clip"));
        assertNull(DownloadsUtil.getFileExtension(""));
        assertNull(DownloadsUtil.getFileExtension(null));
    }

    @Test
    public void countLabelAddsOnlyANonNegativeCount() {
        // A count of 0 is still shown, a negative count is left out, and a null label stays null.
        assertEquals("abc (0)", CountLabelFormatter.INSTANCE.formatLabel("abc", 0));
        assertEquals("abc", CountLabelFormatter.INSTANCE.formatLabel("abc", -1));
        assertNull(CountLabelFormatter.INSTANCE.formatLabel(null, 3));
    }

    @Test
    public void onlyHttpAndHttpsInAnyCaseAreWebUris() {
        // The scheme check ignores case. Any other scheme, or no scheme at all, is non-web.
        assertFalse(IntentHelper.instance.isNonWebUri("HTTP://a"));
        assertFalse(IntentHelper.instance.isNonWebUri("https://a"));
        assertTrue(IntentHelper.instance.isNonWebUri("intent://a"));
        assertTrue(IntentHelper.instance.isNonWebUri("no/scheme"));
    }

    @Test
    public void completedDownloadCountsOnlyWhenSuccessfulInTheCountryFolder() {
        Activity activity = launch(MainActivity.class, BASE + "/tags/a").get();
        View decor = activity.getWindow().getDecorView();
        String completed = activity.getString(R.string.download_completed);

        // Id 999 was never enqueued and gets no status, so a completion for an unknown download
        // must show nothing and must not throw.
        complete(999, 0);
        // A success outside the country folder and a failure inside it both leave the notice
        // hidden.
        complete(enqueue("other/a.mp4"), DownloadManager.STATUS_SUCCESSFUL);
        complete(enqueue("us/b.mp4"), DownloadManager.STATUS_FAILED);
        assertNull(findText(decor, completed));

        // The folder name is matched without regard to case, so "US" counts.
        complete(enqueue("US/c.mp4"), DownloadManager.STATUS_SUCCESSFUL);
        assertNotNull(findText(decor, completed));
    }

    /**
     * Builds a request saved under Downloads at the given relative path and returns the id the
     * manager assigns.
     */
    private static long enqueue(String path) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(BASE + "/f.mp4"))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
        return manager().enqueue(request);
    }

    /**
     * Status 0 leaves the request untouched, which the unknown-id case relies on because it has no
     * request to look up.
     */
    private static void complete(long id, int status) {
        if (status != 0) {
            shadowOf(shadowOf(manager()).getRequest(id)).setStatus(status);
        }
        // The broadcast carries only the id, so the app's receiver must look up the download's
        // status and path from that id.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(0);
    }

    private static DownloadManager manager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void bottomBarHidesAbove20AndShowsBelowMinus20OnTouchScrollsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        CoordinatorLayout parent = new CoordinatorLayout(app);
        View bar = new View(app);
        parent.addView(bar);
        parent.layout(0, 0, 100, 1000);
        // The bar is 100 px tall, which is the distance it later slides down by.
        bar.layout(0, 900, 100, 1000);
        BottomBarBehavior behavior = new BottomBarBehavior(app, null);
        int[] consumed = new int[2];

        // A horizontal scroll is refused, so no nested-scroll callbacks follow.
        assertFalse(behavior.onStartNestedScroll(parent, bar, bar, bar, ViewCompat.SCROLL_AXIS_HORIZONTAL, 0));
        assertTrue(behavior.onStartNestedScroll(parent, bar, bar, bar, ViewCompat.SCROLL_AXIS_VERTICAL, 0));
        // A dy of exactly 20 does not hide the bar. The second call has type 1
        // (ViewCompat.TYPE_NON_TOUCH), a fling, which is ignored even at 50.
        behavior.onNestedPreScroll(parent, bar, bar, 0, 20, consumed, 0);
        behavior.onNestedPreScroll(parent, bar, bar, 0, 50, consumed, 1);
        idle(600);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // A dy of 21 goes past the threshold, so the bar becomes invisible and moves down its full
        // height.
        behavior.onNestedPreScroll(parent, bar, bar, 0, 21, consumed, 0);
        idle(600);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(100f, bar.getTranslationY(), 0f);

        // While the bar is hidden, 20, 19 and -20 all leave it hidden, since -20 is not below -20.
        behavior.onNestedPreScroll(parent, bar, bar, 0, 20, consumed, 0);
        behavior.onNestedPreScroll(parent, bar, bar, 0, 19, consumed, 0);
        behavior.onNestedPreScroll(parent, bar, bar, 0, -20, consumed, 0);
        idle(600);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // A dy of -21 brings the bar back to its place at translation 0.
        behavior.onNestedPreScroll(parent, bar, bar, 0, -21, consumed, 0);
        idle(600);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0f, bar.getTranslationY(), 0f);
    }

    @Test
    public void topActivityIsTheLastStartedThatHasNotStopped() {
        ActivityController<MainActivity> first = launch(MainActivity.class, BASE + "/tags/a");
        ActivityController<BrowserActivity> second = launch(BrowserActivity.class, "https://other.example/");
        // The activity started last is the top one.
        assertSame(second.get(), ActivityTracker.getInstance().getTopActivity());

        // Once the second activity is stopped, the tracker falls back to the first, which is still
        // started.
        second.pause().stop();
        assertSame(first.get(), ActivityTracker.getInstance().getTopActivity());
    }
}
