/*
 * Click handler for the about box's contact button: whichever button index arrives, it asks
 * IntentHelper to open a bare mailto: URL using the context captured at construction.
 */
package com.jalrilor.mask;

import android.content.Context;
import android.content.DialogInterface;

final class AboutDialogEmailListener implements DialogInterface.OnClickListener {
    final Context context;

    AboutDialogEmailListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        IntentHelper.instance.openUrl(context, "mailto:");
    }
}
