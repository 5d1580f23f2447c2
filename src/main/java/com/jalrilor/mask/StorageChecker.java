/*
 * Checks that shared external storage is mounted and writable, and returns true only in that case.
 * Unless silentMode is set, each failure also shows an HtmlAlertDialog. When storage is not
 * mounted, the dialog is a plain notice. When the directory cannot be written, the dialog's
 * positive button opens this app's system settings page.
 */
package com.jalrilor.mask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.likethat.xvideoshot.R;

import java.io.File;

public class StorageChecker {

    public static boolean checkExternalStorage(final Context context, boolean silentMode) {
        final String state = Environment.getExternalStorageState();
        final File externalDir = Environment.getExternalStorageDirectory();
        // Any state other than MEDIA_MOUNTED fails here, including a read-only mount, before the
        // write check runs.
        if (!Environment.MEDIA_MOUNTED.equals(state) || externalDir == null) {
            if (!silentMode) {
                new HtmlAlertDialog(context)
                        .setMessage(context.getString(R.string.external_storage_not_usable))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                ;
            }
            return false;
        }
        if (!externalDir.canWrite()) {
            if (!silentMode) {
                new HtmlAlertDialog(context)
                        .setMessage(context.getString(R.string.external_storage_permission_denied))
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                // NEW_TASK lets startActivity work even when the captured context
                                // is not an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package:" data URI points the details screen at this app,
                                // where the storage permission can be granted.
                                intent.setData(Uri.fromParts("package", context.getApplicationContext().getPackageName(), null));
                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                ;
            }
            return false;
        }
        return true;
    }

}
