/*
 * Builds an AlertDialog whose button, cancel and dismiss listeners are kept in fields and attached
 * only when show() runs. Each listener is wrapped: the wrapper first calls the caller's listener
 * and then, when recordResult is set, stores in lastButton which button ended the dialog. The
 * with… methods and the overridden base setters write to the same fields. show() installs the
 * wrappers, creates the dialog, shows it only if the context's activity is alive, and returns it
 * either way. When recordResult is set, dismissal posts a message to ExitHandler, which throws a
 * RuntimeException carrying a marker text.
 */
package com.jalrilor.mask;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

public class ModalDialogBuilder extends AlertDialog.Builder  {

    private Context context;
    /**
     * Decides whether the wrappers record lastButton and post the exit message on dismissal;
     * show() resets it to false on each call.
     */
    private boolean recordResult = false;
    /**
     * The default Handler constructor binds to the looper of the thread that builds this object,
     * so the exit exception is thrown on that thread.
     */
    private Handler exitHandler = new ExitHandler();
    /**
     * Code for how the dialog ended: 0 positive, 1 negative, 2 neutral, 3 cancelled; 3 is also the
     * starting value.
     */
    private int lastButton = 3;

    private CharSequence positiveText;
    private CharSequence negativeText;
    private CharSequence neutralText;

    private DialogInterface.OnClickListener positiveListener = null;
    private DialogInterface.OnClickListener negativeListener = null;
    private DialogInterface.OnClickListener neutralListener = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private DialogInterface.OnDismissListener dismissListener = null;

    private boolean cancelableOnTouchOutside = false;
    private boolean canceledOnTouchOutside = false;

    public ModalDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    public ModalDialogBuilder positiveButton(int textResId, final DialogInterface.OnClickListener listener) {
        // Resolves the resource text right away, through the context given to the constructor.
        this.positiveText = context.getText(textResId);
        this.positiveListener = listener;
        return this;
    }

    public ModalDialogBuilder negativeButton(int textResId, final DialogInterface.OnClickListener listener) {
        this.negativeText = context.getText(textResId);
        this.negativeListener = listener;
        return this;
    }

    public ModalDialogBuilder neutralButton(int textResId, final DialogInterface.OnClickListener listener) {
        this.neutralText = context.getText(textResId);
        this.neutralListener = listener;
        return this;
    }

    public ModalDialogBuilder withPositiveText(CharSequence text, final DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public ModalDialogBuilder withNegativeText(CharSequence text, final DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public ModalDialogBuilder withNeutralText(CharSequence text, final DialogInterface.OnClickListener listener) {
        this.neutralText = text;
        this.neutralListener = listener;
        return this;
    }

    public ModalDialogBuilder withCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ModalDialogBuilder withDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * These overrides route the base builder's setters into the stored fields, so values set
     * through either API are the ones show() installs.
     */
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return withPositiveText(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return withNegativeText(text, listener);
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return withNeutralText(text, listener);
    }

    @Override
    public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        return withCancelListener(listener);
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        return withDismissListener(listener);
    }

    @Override
    public AlertDialog show() {
        recordResult = false;

        // Wrappers are registered even when no listener was given. A listener set after show() has
        // run is still called, because the wrapper reads the field at click time.
        super.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveListener != null) positiveListener.onClick(dialog, which);
                // Recorded after the caller's listener has run, so that listener still sees the
                // previous value of lastButton.
                if (recordResult) lastButton = 0;
            }
        });

        super.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeListener != null) negativeListener.onClick(dialog, which);
                if (recordResult) lastButton = 1;
            }
        });

        super.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (neutralListener != null) neutralListener.onClick(dialog, which);
                if (recordResult) lastButton = 2;
            }
        });

        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener!=null) cancelListener.onCancel(dialog);
                if (recordResult) lastButton = 3;
            }
        });

        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) dismissListener.onDismiss(dialog);
                // The looper handles the message on a later pass, not inside this callback, so the
                // RuntimeException from ExitHandler is raised only after the dismiss listeners
                // have returned.
                if (recordResult) exitHandler.sendMessage(exitHandler.obtainMessage());
            }
        });

        final AlertDialog dialog = super.create();
        // Only change the outside-touch behaviour when it was configured
        if (cancelableOnTouchOutside) dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // When the activity behind the context is not alive, the dialog is created but never
        // shown. If show() throws, the error is printed and the unshown dialog is still returned.
        if (ActivityValidator.INSTANCE.isActivityAlive(context)) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    private static class ExitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Thrown from handleMessage, so it unwinds the looper that dispatched the message
            // unless code further up that call stack catches it.
            throw new RuntimeException("__MODAL_DIALOG_EXIT__");
        }
    }

}
