/*
 * Robolectric tests of MainActivity: a null URL launches the start page at the base URL, while
 * VIDEO launches a video page. Tests call the captured web view clients directly and reach the
 * page bridges "app" and "browser" through AppTestSupport.page, which invokes the named method by
 * reflection and idles the looper. Storage state, permissions and cookies are set on the shadows
 * before a launch when a test depends on them. Started activities, toasts, snackbars and dialogs
 * are read back from the shadows.
 */
package com.jalrilor.mask;

import static com.jalrilor.mask.AppTestSupport.BASE;
import static com.jalrilor.mask.AppTestSupport.click;
import static com.jalrilor.mask.AppTestSupport.findText;
import static com.jalrilor.mask.AppTestSupport.idle;
import static com.jalrilor.mask.AppTestSupport.launch;
import static com.jalrilor.mask.AppTestSupport.page;
import static com.jalrilor.mask.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.likethat.xvideoshot.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two path segments, the first starting with "video", so AppConfigHolder.isVideoUrl is true
     * for it; tests contrast it with the start page.
     */
    private static final String VIDEO = BASE + "/video123/some-title";

    @Test
    public void startLoadsTheBasePageWithCookiesAndHidesTheSplashAfterTwoSeconds() {
        // With a null URL no "url" extra is set, and the activity is expected to load the base
        // URL.
        MainActivity activity = launch(MainActivity.class, null).get();
        WebView webView = webView(activity);

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());
        // Two cookies are expected on the base URL before any page has loaded, and the web view's
        // user agent is expected to match AppConfigHolder.
        assertEquals("hexavid_theme=dark; hexavid_nb_thumbs_cols_xs=2", CookieManager.getInstance().getCookie(BASE));
        assertEquals(AppConfigHolder.INSTANCE.getUserAgent(), webView.getSettings().getUserAgentString());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashView).getVisibility());

        // The splash is expected to stay until two seconds of looper time pass, then give way to
        // the app bar.
        idle(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.splashView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appBarLayout).getVisibility());
    }

    @Test
    public void finishedPageIsCheckedCleanedAndShown() throws Exception {
        MainActivity activity = launch(MainActivity.class, VIDEO).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The web view is expected hidden while a page loads; on finish, a script looking up the
        // element with id page, matching the selector #page from AppConfigHolder, is evaluated.
        client.onPageStarted(webView, VIDEO, null);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onPageFinished(webView, VIDEO);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("document.getElementById('page')"));

        // The page answers through app.checkElement with the URL, the selector, "true" and the
        // step name; the activity is then expected to evaluate a script that calls
        // window.app.clearCache() and, after 500 ms, to show the view.
        page(activity, "app", "checkElement", VIDEO, "#page", "true", "onPageFinished");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.app.clearCache()"));
        idle(500);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void loadErrorShowsTheFilledErrorPage() {
        MainActivity activity = launch(MainActivity.class, VIDEO).get();
        WebView webView = webView(activity);

        // Error -2 on the video page: the error page is expected to name the site host, the
        // description with its code, and the failed URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed", VIDEO);

        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("www.xvideos.com is not reachable"));
        assertTrue(page.contains("host lookup failed (error -2)"));
        assertTrue(page.contains(VIDEO));
    }

    @Test
    public void linksAreRoutedToTabsInPlaceOrAside() throws Exception {
        MainActivity activity = launch(MainActivity.class, null).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // From the start page, a video link with an extra segment is rewritten from
        // /video123/x/some-title?a=1 to /video123/some-title?a=1, dropping the middle segment but
        // keeping the query, and opened in a new MainActivity through the "url" extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, BASE + "/video123/x/some-title?a=1"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals(BASE + "/video123/some-title?a=1", tab.getStringExtra("url"));

        // A language-change link returns false so the web view loads it itself, while other
        // on-site links such as a tag page open as new tabs.
        assertFalse(client.shouldOverrideUrlLoading(webView, BASE + "/change-language/de"));
        assertTrue(client.shouldOverrideUrlLoading(webView, BASE + "/tags/abc"));
        assertEquals(BASE + "/tags/abc", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Off-site and non-web links are taken away from the web view and, as written, opened nowhere.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@elsewhere.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither of the last two links started anything or loaded into the view.
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());

        // The page's bridge goes through the same routing: a local file is not loaded.
        page(activity, "browser", "load", "file:///sdcard/secret.html");
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());
        // Unlike the same link clicked in the page, an on-site URL passed to browser.load loads in
        // this view rather than in a new tab.
        page(activity, "browser", "load", BASE + "/tags/abc");
        assertEquals(BASE + "/tags/abc", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoLinkFromAVideoPageOpensInPlace() {
        MainActivity activity = launch(MainActivity.class, VIDEO).get();
        WebView webView = webView(activity);

        // On a video page, a video link is rewritten the same way, /video9/x/other to
        // /video9/other, but loaded in place without a new activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BASE + "/video9/x/other"));
        assertEquals(BASE + "/video9/other", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void receivedTitleIsFilteredIntoTheToolbarButNotOnTheStartPage() {
        MainActivity activity = launch(MainActivity.class, VIDEO).get();
        WebView webView = webView(activity);
        // The site suffix after " - " is expected to be stripped from a page title before it
        // becomes the toolbar title; on the start page the toolbar keeps the app name whatever
        // title arrives.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Some title - XVIDEOS.COM");
        assertEquals("Some title", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        MainActivity start = launch(MainActivity.class, null).get();
        WebView startView = webView(start);
        shadowOf(startView).getWebChromeClient().onReceivedTitle(startView, "Home - XVIDEOS.COM");
        assertEquals(start.getString(R.string.app_name), ((Toolbar) start.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void searchOpensTheKeyInANewTabAndIgnoresBlankText() {
        MainActivity activity = launch(MainActivity.class, null).get();
        EditText search = activity.findViewById(R.id.searchEditText);

        // The search item reveals the search field. An IME search action on the blank text "  "
        // leaves it open and starts nothing, while "cats" hides it and opens a new MainActivity
        // whose URL carries the text in its k query parameter.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        search.setText("cats");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, search.getVisibility());
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("cats", Uri.parse(tab.getStringExtra("url")).getQueryParameter("k"));
    }

    @Test
    public void downloadItemShowsOnlyOnAVideoPage() {
        MainActivity video = launch(MainActivity.class, VIDEO).get();
        // The download item is expected visible only on a video page, and selecting it asks the
        // page to run downloadVideoFile().
        assertTrue(downloadItemVisible(video));
        MainActivity start = launch(MainActivity.class, null).get();
        assertFalse(downloadItemVisible(start));

        video.onOptionsItemSelected(new RoboMenuItem(R.id.action_download_video));
        assertEquals("downloadVideoFile()", shadowOf(webView(video)).getLastEvaluatedJavascript());
    }

    private static boolean downloadItemVisible(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_download_video).isVisible();
    }

    @Test
    public void videoIsDownloadedWithThePageCookieAndCompletionShowsASnackbar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Write permission and mounted storage are set before launch so the download passes its
        // checks and reaches DownloadManager.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch(MainActivity.class, VIDEO).get();
        String src = BASE + "/files/clip.MP4?t=1";

        page(activity, "app", "downloadVideoFile", src);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        assertEquals(1, shadowManager.getRequestCount());
        Cursor row = manager.query(new DownloadManager.Query());
        assertTrue(row.moveToFirst());
        long id = row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowManager.getRequest(id);
        // The name is "video_" plus the Md5Hasher hash of the source path /files/clip.MP4, with
        // the query ?t=1 left out and the case kept, plus ".mp4" in lower case; it goes under the
        // download folder "us" in the public Downloads directory.
        String fileName = "video_" + Md5Hasher.hash("/files/clip.MP4") + ".mp4";
        assertEquals(fileName, shadowOf(request).getTitle().toString());
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "us/" + fileName);
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // The request's first header is expected to be Cookie, holding the cookies the cookie
        // manager has for the video page, and a downloading snackbar is expected to appear.
        assertEquals("Cookie", headers.get(0).first);
        assertEquals(CookieManager.getInstance().getCookie(VIDEO), headers.get(0).second);
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.downloading_video)));

        // The completed broadcast names the download; its snackbar's action opens the downloads screen.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling lets the broadcast be delivered before the completed snackbar and its View action
        // are looked for.
        idle(0);
        View decor = activity.getWindow().getDecorView();
        assertNotNull(findText(decor, activity.getString(R.string.download_completed)));
        findText(decor, activity.getString(R.string.view)).performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());

        // Once the file is there, a second download only says so.
        assertTrue(target.getParentFile().mkdirs() && target.createNewFile());
        page(activity, "app", "downloadVideoFile", src);
        // With the target present, no second request is queued and a downloaded snackbar is shown
        // instead.
        assertEquals(1, shadowManager.getRequestCount());
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.downloaded_video)));
    }

    @Test
    public void downloadWithoutSourceOrStorageOnlyTellsTheUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(MainActivity.class, VIDEO).get();

        // The cast to Object makes Java pass a one-element array holding null, so the method gets
        // a null source rather than a null argument array; no source is expected to give a
        // no_video toast.
        page(activity, "app", "downloadVideoFile", (Object) null);
        assertEquals(activity.getString(R.string.no_video), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, a dialog with the external_storage_not_usable message is
        // expected and no request is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        page(activity, "app", "downloadVideoFile", BASE + "/files/clip.mp4");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.external_storage_not_usable)));
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void deniedStoragePermissionQueuesNoDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch(MainActivity.class, VIDEO).get();
        // Without write permission, the download is expected to ask for WRITE_EXTERNAL_STORAGE
        // instead of queuing.
        page(activity, "app", "downloadVideoFile", BASE + "/files/clip.mp4");
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0]);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // A denied result queues nothing; a granted result for the same request code is expected
        // to carry out the waiting download, so exactly one request appears.
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads.getRequestCount());
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void downloadsOpensTheDownloadsScreen() throws Exception {
        MainActivity activity = launch(MainActivity.class, null).get();
        page(activity, "app", "downloads");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void clearCacheAsksFirstAndClearsOnlyOnYes() throws Exception {
        MainActivity activity = launch(MainActivity.class, null).get();
        WebView webView = webView(activity);

        page(activity, "app", "clearCache");
        // Clearing asks for confirmation first: No leaves the web view cache and the base URL's
        // cookies alone, while Yes clears the cache and leaves no cookie for the base URL.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.clear_cache_title)));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        assertNotNull(CookieManager.getInstance().getCookie(BASE));

        page(activity, "app", "clearCache");
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(BASE));
    }

    @Test
    public void aboutShowsTheVersionAndContactOpensMail() throws Exception {
        MainActivity activity = launch(MainActivity.class, null).get();

        page(activity, "app", "about");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        assertNotNull(findText(decor, "About " + activity.getString(R.string.app_name)));
        // The dialog is expected to be titled with the app name and to show the version name
        // followed by the version code in parentheses; its neutral button opens an empty mailto:
        // view intent.
        assertEquals("Version 10.10.18 (89)", ((TextView) decor.findViewById(R.id.message_text_view)).getText().toString().trim());

        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void backKeyAsksThePageThenWarnsOnceOnTheStartPage() {
        MainActivity start = launch(MainActivity.class, null).get();
        WebView webView = webView(start);

        // On the start page a back press first asks the page through onBackKeyPressed(); "true"
        // means the page handled it, so no toast appears. Two unhandled presses in a row are
        // expected to warn once and then finish.
        pressBack(start, "true");
        assertEquals("onBackKeyPressed()", shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(ShadowToast.getLatestToast());

        pressBack(start, "false");
        assertEquals(start.getString(R.string.press_back_key_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
        pressBack(start, "false");
        assertTrue(start.isFinishing());

        MainActivity video = launch(MainActivity.class, VIDEO).get();
        // Off the start page, one unhandled press finishes at once.
        pressBack(video, "false");
        assertTrue(video.isFinishing());
    }

    private static void pressBack(MainActivity activity, String pageAnswer) {
        // The key press only starts the script; its answer is delivered by calling the shadow's
        // saved callback with the string the page would return.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void homeTogglesTheSideMenuOnTheStartPageAndFinishesElsewhere() {
        MainActivity start = launch(MainActivity.class, null).get();
        // Home toggles the page's side menu on the start page but finishes the video page.
        start.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("toggleSideMenu()", shadowOf(webView(start)).getLastEvaluatedJavascript());
        assertFalse(start.isFinishing());

        MainActivity video = launch(MainActivity.class, VIDEO).get();
        video.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(video.isFinishing());
    }

    @Test
    public void fullScreenVideoIsShownAndHidden() {
        MainActivity activity = launch(MainActivity.class, VIDEO).get();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View video = new View(activity);

        // Showing the custom view is expected to add it to the activity's content frame, set
        // FLAG_FULLSCREEN and let the sensor choose orientation; hiding removes it, clears the
        // flag and returns to portrait.
        chrome.onShowCustomView(video, () -> { });
        assertSame(content, video.getParent());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
