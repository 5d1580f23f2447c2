/*
 * Wraps Android intent launches behind one shared instance: viewing a URI, opening the system
 * downloads screen, sharing plain text, and showing a long snackbar whose action opens downloads.
 * URI strings are parsed and then checked by scheme, so openUriIfExternal launches only for
 * schemes other than http or https and reports whether it tried. View and share failures are
 * caught and printed, not thrown.
 */
package com.jalrilor.mask;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.likethat.xvideoshot.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IntentHelper {
   private IntentHelper() {
   }

   private void startViewIntent(final Context context, final Uri uri) {
      try {
         final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         context.startActivity(intent);
      } catch (final Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Compares case-insensitively, so HTTPS counts as web; a URI with no scheme gives null, which
    * equals neither, so it counts as non-web.
    */
   private boolean hasNonWebScheme(final Uri uri) {
      return !StringsKt.equals(uri.getScheme(), "http", true) && !StringsKt.equals(uri.getScheme(), "https", true);
   }

   /**
    * Sole instance, since the constructor is private; it is created in the static block below.
    */
   public static final IntentHelper instance;

   // Opens the URI externally only when its scheme is not http or https.
   private boolean openUri(final Context context, final Uri uri) {
      // True means a launch was tried, not that it worked, since startViewIntent swallows
      // failures.
      boolean opened = false;
      if(this.hasNonWebScheme(uri)) {
         opened = true;
         this.startViewIntent(context, uri);
      }
      return opened;
   }

   /**
    * A fresh Intent per call, so flags added by one caller do not reach others.
    */
   public final Intent getDownloadsIntent() {
      return new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
   }

   public final void openDownloads(final Context context) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      // Not wrapped in try, so a launch failure propagates, unlike startViewIntent.
      context.startActivity(IntentHelper.instance.getDownloadsIntent());
   }

   public final boolean isNonWebUri(final String uri) {
      Intrinsics.checkParameterIsNotNull(uri, "uri");
      return this.hasNonWebScheme(Uri.parse(uri));
   }

   public final void openUrl(final Context context, final String uri) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(uri, "uri");
      this.startViewIntent(context, Uri.parse(uri));
   }

   public final boolean openUriIfExternal(final Context context, final String uri) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(uri, "uri");
      return this.openUri(context, Uri.parse(uri));
   }

   public final void showSnackbar(final Context context, final int message) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      // The snackbar attaches to the tracked top activity, not to context; with no activity or no
      // content view nothing is shown.
      final Activity activity = ActivityTracker.getInstance().getTopActivity();
      if(activity != null) {
         final View contentView = activity.findViewById(android.R.id.content);
         if(contentView != null) {
            final Snackbar snackbar = Snackbar.make(contentView, message, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.snackbar_action_text_color));
            snackbar.setAction(R.string.view, new OpenDownloadsListener(context));
            snackbar.show();
         }
      }
   }

   public final void shareText(final Context context, final String text) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(text, "text");
      try {
         final Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, text);
         // A null title leaves the chooser's heading to the system.
         context.startActivity(Intent.createChooser(intent, null));
      } catch (final Exception e) {
         e.printStackTrace();
      }
   }

   static {
      instance = new IntentHelper();
   }
}
