package com.jalrilor.mask;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class OpenDownloadsListener implements View.OnClickListener {
   final Context context;

   OpenDownloadsListener(final Context context) {
      super();
      this.context = context;
   }

   @Override
   public final void onClick(final View view) {
      // It starts from the context captured at construction, not the clicked view's, and has no
      // try/catch.
      Intent intent = IntentHelper.instance.getDownloadsIntent();
      // NEW_TASK is needed because the context may be the application's, as for a completed download.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.context.startActivity(intent);
   }
}
