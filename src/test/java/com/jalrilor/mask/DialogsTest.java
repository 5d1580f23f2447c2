/*
 * Robolectric tests of HtmlAlertDialog and of the dialog StorageChecker raises, each hosted by a
 * MainActivity launched on a tag page. Listeners append to a shared list so the order in which
 * button, cancel and dismiss callbacks fire can be checked. AppTestSupport.click idles the looper
 * after each press so posted dismiss work has run.
 */
package com.jalrilor.mask;

import static com.jalrilor.mask.AppTestSupport.click;
import static com.jalrilor.mask.AppTestSupport.idle;
import static com.jalrilor.mask.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.likethat.xvideoshot.R;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static Activity activity() {
        return launch(MainActivity.class, AppTestSupport.BASE + "/tags/a").get();
    }

    /** Sets everything through the base builder's own setters, as any AlertDialog.Builder caller would. */
    private static AlertDialog show(Activity activity, List<String> calls) {
        AlertDialog.Builder builder = new HtmlAlertDialog(activity)
                .setMessage("a <b>bold</b> word")
                .setPositiveButton("Yes", (d, w) -> calls.add("yes"))
                .setNegativeButton("No", (d, w) -> calls.add("no"))
                .setNeutralButton(R.string.view, (d, w) -> calls.add("view"))
                .setOnDismissListener(d -> calls.add("dismissed"));
        // Each call builds and shows a new dialog, so one list collects the callbacks of every
        // dialog shown with it.
        return builder.setTitle("Title").setOnCancelListener(d -> calls.add("cancelled")).show();
    }

    @Test
    public void htmlDialogShowsItsHtmlMessageAndRunsEachButtonsListener() {
        Activity activity = activity();
        List<String> calls = new ArrayList<>();

        AlertDialog dialog = show(activity, calls);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.message_text_view);
        // The HTML message "a <b>bold</b> word" is expected as the plain text "a bold word"
        // carrying exactly one StyleSpan, from the <b> tag.
        assertEquals("a bold word", message.getText().toString());
        Spanned html = (Spanned) message.getText();
        assertEquals(1, html.getSpans(0, html.length(), StyleSpan.class).length);
        assertEquals("View", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Each button click is expected to run its own listener and then the dismiss listener;
        // cancel() runs the cancel listener then dismiss, which the final idle lets finish, giving
        // eight entries in this order.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        click(show(activity, calls), AlertDialog.BUTTON_NEGATIVE);
        click(show(activity, calls), AlertDialog.BUTTON_NEUTRAL);
        show(activity, calls).cancel();
        idle(0);
        assertEquals(List.of("yes", "dismissed", "no", "dismissed", "view", "dismissed", "cancelled", "dismissed"), calls);
    }

    @Test
    public void htmlDialogWithoutMessageLeavesOutItsViewAndIsNotShownForAFinishedActivity() {
        Activity activity = activity();
        // With a null message, no message view is expected in the dialog; the title alone is
        // shown.
        AlertDialog dialog = new HtmlAlertDialog(activity).setMessage((CharSequence) null).setTitle("Only a title").show();
        assertTrue(dialog.isShowing());
        assertNull(dialog.findViewById(R.id.message_text_view));

        activity.finish();
        // Once the activity is finishing, show() still returns a dialog, but it is expected not to
        // be showing.
        assertFalse(new HtmlAlertDialog(activity).setMessage("gone").show().isShowing());
    }

    @Test
    public void storageWithoutWriteAccessOffersTheAppSettings() {
        Activity activity = activity();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Media is mounted but the storage directory is a path that does not exist, and
        // checkExternalStorage is expected to return false and show the permission-denied message.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/storage"));

        assertFalse(StorageChecker.checkExternalStorage(activity, false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.external_storage_permission_denied),
                ((TextView) dialog.findViewById(R.id.message_text_view)).getText().toString());
        // The positive button is expected to open the system app-details settings for this
        // package, addressed by a package: URI.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
