/*
 * Adapts the generic PageHandler hooks to one video site. It presets two theme and layout cookies
 * and decides, for each navigation, whether the web view loads the URL in place (false) or
 * AppBrowser opens it instead (true). It also strips the site's suffix from page titles. After
 * each load it runs jQuery snippets that hide page chrome and ads and define functions the app can
 * call. The snippets and the added menu items call back through window.app, so the page must have
 * that object bound for them to work.
 */
package com.jalrilor.mask;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class XvideosPageHandler implements PageHandler {

    private final Context context;
    private final AppBrowser appBrowser;
    private final SiteSettings settings;

    /**
     * settings is not injected: it is always AppConfigHolder.INSTANCE.
     */
    public XvideosPageHandler(Context context, AppBrowser appBrowser) {
        this.context = context;
        this.appBrowser = appBrowser;
        this.settings = AppConfigHolder.INSTANCE;
    }

    /**
     * baseUrl is not read. A new list is built on each call, so callers may change it.
     */
    @Override
    public List<String> getCookies(String baseUrl) {
        List<String> cookies = new ArrayList<>();
        cookies.add("hexavid_theme=dark");
        cookies.add("hexavid_nb_thumbs_cols_xs=2");
        return cookies;
    }

    @Override
    public boolean shouldOverrideUrl(String url, String sourceUrl) {
        boolean excluded = settings.isExcludedUrl(url);
        boolean newTab;
        final Uri sourceUri = Uri.parse(sourceUrl);
        final Uri uri = Uri.parse(url);
        // Video URLs with more than two segments are reopened as "/<first segment>/<last segment>".
        if (
                !excluded
                        && (uri.getPathSegments().size() > 2)
                        && StringsKt.startsWith(uri.getPathSegments().get(0), "video", true)
        ) {
            // newTab is false only when the source is itself a two-segment video page, so moving
            // from one video to another reuses the tab. Example: "/video123/abc/clip-title"
            // clicked from "/video9/x" opens "/video123/clip-title" in the same tab. path()
            // replaces only the path, so the query and fragment are kept.
            newTab = !(sourceUri.getPathSegments().size() == 2)
                    || !StringsKt.startsWith(sourceUri.getPathSegments().get(0), "video", true);
            appBrowser.openUrl(
                    uri.buildUpon()
                            .path("/" + uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(uri.getPathSegments().size() - 1))
                            .build()
                            .toString(),
                    newTab
            );
            return true;
        }
        // A two-segment /best/... link clicked from the one-segment /best listing loads in place.
        if (!excluded && uri.getPathSegments().size() == 2
                && uri.getPathSegments().get(0).equalsIgnoreCase("best")
                && sourceUri.getPathSegments().size() == 1
                && sourceUri.getPathSegments().get(0).equalsIgnoreCase("best")) {
            return false;
        }
        // Language and country switch pages load in place, both when going to them and when links
        // lead away from them.
        if (!excluded && uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equalsIgnoreCase("change-language")) {
            return false;
        }
        if (!excluded && sourceUri.getPathSegments().size() == 2 && sourceUri.getPathSegments().get(0).equalsIgnoreCase("change-language")) {
            return false;
        }
        if (!excluded && uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equalsIgnoreCase("change-country")) {
            return false;
        }
        if (!excluded && sourceUri.getPathSegments().size() == 2 && sourceUri.getPathSegments().get(0).equalsIgnoreCase("change-country")) {
            return false;
        }
        // A two-segment video URL reached from another two-segment video page loads in place;
        // reached from anywhere else, it falls through to the new-tab case.
        if (!excluded
                && uri.getPathSegments().size() == 2
                && StringsKt.startsWith(uri.getPathSegments().get(0), "video", true)
                && sourceUri.getPathSegments().size() == 2
                && StringsKt.startsWith(sourceUri.getPathSegments().get(0), "video", true)) {
            return false;
        }
        // Uri equality compares the full string form, so only an identical URL, such as a reload,
        // stays in place here.
        if (!excluded && uri.equals(sourceUri)) {
            return false;
        }
        // Any other URL is opened in a new tab.
        appBrowser.openUrl(url, true);
        return true;
    }

    /**
     * A title that is itself an http or https URL, matched case-insensitively, becomes null. Any
     * other title loses the trailing site name, but only on an exact-case match.
     */
    @Override
    public String filterTitle(String url, String title) {
        if ((title != null && StringsKt.startsWith(title, "http://", true)) || (title != null && StringsKt.startsWith(title, "https://", true))) {
            return null;
        }
        return title != null ? StringsKt.removeSuffix(title, " - XVIDEOS.COM") : null;
    }

    /**
     * Runs after every page load. The scripts are jQuery code, so the page must provide $. The
     * injected script text wraps lines with backslash-newline to stay one single-quoted string,
     * so it uses only double quotes inside.
     */
    @Override
    public void onPageFinished(String url) {
        // Hide header.
        appBrowser.runScript("$('#header').hide()");
        // Remove spacing below the header.
        appBrowser.runScript("$('#page').css('padding-top', 0)");
        appBrowser.runScript("$('#nav').css('margin-top', 0)");
        // Expand navigation to full height.
        appBrowser.runScript("$('#nav').height('100%')");
        // Remove mobile login menu item.
        appBrowser.runScript("$('#mobile-login-menu').remove()");
        // Remove tabs.
        appBrowser.runScript("$('#home-tabs').remove()");
        // Remove the tower ad. A selector that matches nothing is a no-op in jQuery, so this and
        // every other call here can run on any page of the site.
        appBrowser.runScript("$('#ad-tower-div').remove()");
        // Remove ad footer.
        appBrowser.runScript("$('#ad-footer').remove()");
        // Remove every element with the remove-ads class, then the page footer.
        appBrowser.runScript("$('.remove-ads').remove()");
        appBrowser.runScript("$('#footer').remove()");

        //remove mobile ad header
        appBrowser.runScript("$('#ad-header-mobile-contener').remove()");
        //remove page title
        appBrowser.runScript("$('.page-title').remove()");
        //remove video tabs
        appBrowser.runScript("$('#video-tabs').remove()");
        //remove embedded content in profile title
        appBrowser.runScript("$('#profile-title > .embed-responsive').remove()");
        //remove mobile-only elements in profile title
        appBrowser.runScript("$('#profile-title .mobile-show-inline').remove()");
        //remove listing-settings div
        appBrowser.runScript("$('#listing-settings').remove()");
        //remove ad-profiles div
        appBrowser.runScript("$('#ad-profiles').remove()");
        // The scripts below append a new <script> tag to head on each call, so a page that
        // finishes loading again gets its functions redefined, the later definition replacing the
        // earlier. onBackKeyPressed returns true only when it closed an open side menu.
        // downloadVideoFile prefers the first <source> element's src over the first <video>'s, and
        // passes null to window.app.downloadVideoFile when neither element exists.
        appBrowser.runScript("$('.video-ad').remove()");

        // Inject onBackKeyPressed() script.
        appBrowser.runScript(StringsKt.trimIndent("\n" +
                "            $('<script>').attr('type', 'text/javascript').text('            \\\n" +
                "                function onBackKeyPressed() {                               \\\n" +
                "                    if ($(\"#header-menu-toggle\").hasClass(\"opened\")) {      \\\n" +
                "                        var event = document.createEvent(\"Events\");         \\\n" +
                "                        event.initEvent(\"click\", true, false);              \\\n" +
                "                        $(\"#header-menu-toggle\")[0].dispatchEvent(event);   \\\n" +
                "                        return true;                                        \\\n" +
                "                    } else {                                                \\\n" +
                "                        return false;                                       \\\n" +
                "                    }                                                       \\\n" +
                "                }                                                           \\\n" +
                "            ').appendTo('head');\n" +
                "        "));

        // Inject toggleSideMenu() script.
        appBrowser.runScript(StringsKt.trimIndent("\n" +
                "            $('<script>').attr('type', 'text/javascript').text('        \\\n" +
                "                function toggleSideMenu() {                             \\\n" +
                "                    var event = document.createEvent(\"Events\");         \\\n" +
                "                    event.initEvent(\"click\", true, false);              \\\n" +
                "                    $(\"#header-menu-toggle\")[0].dispatchEvent(event);   \\\n" +
                "                }                                                       \\\n" +
                "            ').appendTo('head');\n" +
                "        "));

        // Inject download helper script.
        appBrowser.runScript(StringsKt.trimIndent("\n" +
                "            $('<script>').attr('type', 'text/javascript').text('            \\\n" +
                "                function downloadVideoFile() {                              \\\n" +
                "                    var sourceSrc = null, source = $(\"source\")[0];          \\\n" +
                "                    if (source !== undefined && source !== null)            \\\n" +
                "                        sourceSrc = source.src;                             \\\n" +
                "                    var videoSrc = null, video = $(\"video\")[0];             \\\n" +
                "                    if (video !== undefined && source !== null)             \\\n" +
                "                        videoSrc = video.src;                               \\\n" +
                "                    var src = null;                                         \\\n" +
                "                    if (sourceSrc !== undefined && sourceSrc !== null)      \\\n" +
                "                        src = sourceSrc;                                    \\\n" +
                "                    else if (videoSrc !== undefined && videoSrc !== null)   \\\n" +
                "                        src = videoSrc;                                     \\\n" +
                "                    window.app.downloadVideoFile(src);                      \\\n" +
                "                }                                                           \\\n" +
                "            ').appendTo('head');\n" +
                "        "));

        // Inject custom menu items.
        appBrowser.runScript(StringsKt.trimIndent("\n" +
                "            $('#nav .main-categories > ul').append($('<li>')\n" +
                "                .append($('<a>').addClass('btn btn-default label').attr('href', '#').attr('onclick', 'window.app.downloads()').text('Downloads')));\n" +
                "            $('#nav .main-categories > ul').append($('<li>')\n" +
                "                .append($('<a>').addClass('btn btn-default label').attr('href', '#').attr('onclick', 'window.app.clearCache()').text('Clear Cache')));\n" +
                "        "));
    }

    /**
     * The target is built from a constant URL-safe Base64 string whose bytes are XORed with 0xBB
     * and read as UTF-8. The result always opens in a new tab.
     */
    @Override
    public void loadWithKey(String key) {
        // Append the key as the "k" query parameter.
        appBrowser.openUrl(Uri.parse(new String(xor(Base64.decode("08_Py8iBlJTMzMyVw83S397UyJXY1NY", Base64.URL_SAFE), (byte) 0xBB), UTF_8))
                .buildUpon()
                .appendQueryParameter("k", key)
                .build()
                .toString(), true);
    }

    /**
     * XOR with a single byte undoes itself. A new array of the same length is returned, and the
     * input array is left unchanged.
     */
    private static byte[] xor(byte[] data, byte key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key);
        }
        return result;
    }

}
