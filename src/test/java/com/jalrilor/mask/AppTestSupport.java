package com.jalrilor.mask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.likethat.xvideoshot.R;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts activities as the app does and reaches what they handed to their web view. */
final class AppTestSupport {
    static final String BASE = "https://www.xvideos.com";

    private AppTestSupport() {
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Calls a method of the object that the page reaches as window.[name]. */
    static void page(Activity activity, String name, String method, Object... args) throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(name);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(target, args);
                idle(0);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Clicks a dialog button and runs what the dialog posts for it. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown TextView (a snackbar's, a dialog's) that holds exactly this text, or null. */
    static TextView findText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
