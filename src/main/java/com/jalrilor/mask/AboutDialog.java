/*
 * Shows the about box: a singleton builds an HtmlAlertDialog whose message carries a version
 * label, with an OK button and a neutral contact button whose click goes to
 * AboutDialogEmailListener.
 */
package com.jalrilor.mask;

import android.content.Context;

import com.likethat.xvideoshot.R;

public final class AboutDialog {
    public static final AboutDialog INSTANCE = new AboutDialog();

    private AboutDialog() {
    }

    public final void showAboutDialog(Context context) {
        // With these arguments the label comes out as "10.10.18 (89)"; formatLabel returns null
        // only for null text.
        String versionName = CountLabelFormatter.INSTANCE.formatLabel("10.10.18", 89);
        if (versionName == null) {
            versionName = "-";
        }
        new HtmlAlertDialog(context)
                .setTitle(context.getString(R.string.about_title, context.getString(R.string.app_name)))
                .setMessage(context.getString(R.string.about_message, versionName, "", ""))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.contact_us__, new AboutDialogEmailListener(context))
                .show();
    }
}
