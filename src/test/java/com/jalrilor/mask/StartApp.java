package com.jalrilor.mask;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.likethat.xvideoshot.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as the launcher does (MyApplication from the manifest, then
 * MainActivity, with the optional system property url as its "url" extra) and prints what the screen
 * then holds. Run through the README's start command; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's looper threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = AppTestSupport.launch(MainActivity.class, System.getProperty("url")).get();
        WebView webView = AppTestSupport.webView(activity);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("loaded URL:  " + loaded);
        System.out.println("user agent:  " + webView.getSettings().getUserAgentString());
        System.out.println("cookies:     " + CookieManager.getInstance().getCookie(loaded));
        System.out.println("title:       " + activity.getSupportActionBar().getTitle());
        System.out.println("splash:      " + shows(activity, R.id.splashView));
        System.out.println("app bar:     " + shows(activity, R.id.appBarLayout));
        System.out.println("web view:    " + shows(activity, R.id.webView));
    }

    private static String shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
