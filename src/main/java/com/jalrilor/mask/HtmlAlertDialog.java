package com.jalrilor.mask;

import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.likethat.xvideoshot.R;

/**
 * Dialog builder whose message is rendered from HTML, with a checkbox in a custom layout. Setters
 * return this, so calls chain as HtmlAlertDialog.
 */
public class HtmlAlertDialog extends ModalDialogBuilder {

    private Context context;

    private View contentView;
    private TextView messageView;
    private CheckBox checkBox;

    public HtmlAlertDialog(Context context) {
        this(context, true);
    }

    /**
     * autolink true turns web addresses, emails, phone numbers and map addresses in the message
     * into links. The one-argument constructor enables it.
     */
    public HtmlAlertDialog(Context context, boolean autolink) {
        super(context);
        this.context = context;
        // Inflated without a parent; it is attached only by show() when something in it is visible.
        contentView = LayoutInflater.from(context).inflate(R.layout.view_html_alert_dialog, null);
        messageView = contentView.findViewById(R.id.message_text_view);
        checkBox = contentView.findViewById(R.id.check_box);
        if (autolink) {
            messageView.setAutoLinkMask(Linkify.ALL);
        }
    }

    /**
     * Same routing for the resource-id button and listener overrides: each ends in a super call.
     */
    @Override
    public ModalDialogBuilder positiveButton(int i, OnClickListener onClickListener) {
        return setPositiveButton(i, onClickListener);
    }

    @Override
    public ModalDialogBuilder negativeButton(int i, OnClickListener onClickListener) {
        return setNegativeButton(i, onClickListener);
    }

    @Override
    public ModalDialogBuilder withCancelListener(OnCancelListener onCancelListener) {
        return setOnCancelListener(onCancelListener);
    }

    @Override
    public ModalDialogBuilder withDismissListener(OnDismissListener onDismissListener) {
        return setOnDismissListener(onDismissListener);
    }

    public HtmlAlertDialog setTitle(int i) {
        super.setTitle(i);
        return this;
    }

    public HtmlAlertDialog setOnKeyListener(OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
        return this;
    }

    public HtmlAlertDialog setIcon(Drawable drawable) {
        super.setIcon(drawable);
        return this;
    }

    public HtmlAlertDialog setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        return this;
    }

    @Override
    public AlertDialog show() {
        // The custom view is set only when the message or checkbox is visible. Otherwise null is
        // passed, so the empty layout is not shown.
        if (messageView.getVisibility() == View.VISIBLE || checkBox.getVisibility() == View.VISIBLE) {
            setView(contentView);
        } else {
            setView(null);
        }
        return super.show();
    }

    @Override
    public ModalDialogBuilder neutralButton(int i, OnClickListener onClickListener) {
        return setNeutralButton(i, onClickListener);
    }

    /**
     * Resource text goes through the same HTML path as setMessage(CharSequence).
     */
    public HtmlAlertDialog setMessage(int i) {
        return setMessage(context.getString(i));
    }

    public HtmlAlertDialog setOnCancelListener(OnCancelListener onCancelListener) {
        super.withCancelListener(onCancelListener);
        return this;
    }

    public HtmlAlertDialog setOnDismissListener(OnDismissListener onDismissListener) {
        super.withDismissListener(onDismissListener);
        return this;
    }

    /**
     * null hides the message. Anything else is parsed as HTML, so a literal "<" or "&" must be
     * escaped. Example: "a <b>b</b>" shows the second b in bold.
     */
    public HtmlAlertDialog setMessage(CharSequence charSequence) {
        if (charSequence != null) {
            messageView.setText(Html.fromHtml(charSequence.toString()));
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        return this;
    }

    @Override
    public ModalDialogBuilder withPositiveText(CharSequence charSequence, OnClickListener onClickListener) {
        return setPositiveButton(charSequence, onClickListener);
    }

    /**
     * Resource-id setters forward to the parent's resource-id variants and keep the
     * HtmlAlertDialog return type.
     */
    public HtmlAlertDialog setPositiveButton(int inResId, OnClickListener onClickListener) {
        super.positiveButton(inResId, onClickListener);
        return this;
    }

    @Override
    public ModalDialogBuilder withNegativeText(CharSequence charSequence, OnClickListener onClickListener) {
        return setNegativeButton(charSequence, onClickListener);
    }

    public HtmlAlertDialog setNegativeButton(int inResId, OnClickListener onClickListener) {
        super.negativeButton(inResId, onClickListener);
        return this;
    }

    @Override
    public ModalDialogBuilder withNeutralText(CharSequence charSequence, OnClickListener onClickListener) {
        return setNeutralButton(charSequence, onClickListener);
    }

    public HtmlAlertDialog setNeutralButton(int inResId, OnClickListener onClickListener) {
        super.neutralButton(inResId, onClickListener);
        return this;
    }

    /**
     * Text setters forward to the parent's with* variants, not to the overrides above, to avoid
     * looping.
     */
    public HtmlAlertDialog setPositiveButton(CharSequence charSequence, OnClickListener onClickListener) {
        super.withPositiveText(charSequence, onClickListener);
        return this;
    }

    public HtmlAlertDialog setNegativeButton(CharSequence charSequence, OnClickListener onClickListener) {
        super.withNegativeText(charSequence, onClickListener);
        return this;
    }

    public HtmlAlertDialog setNeutralButton(CharSequence charSequence, OnClickListener onClickListener) {
        super.withNeutralText(charSequence, onClickListener);
        return this;
    }

}
