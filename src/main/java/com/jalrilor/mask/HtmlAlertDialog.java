/*
 * Builds alert dialogs whose message is rendered from HTML into an inflated layout that also holds
 * a checkbox. The ModalDialogBuilder hooks (positiveButton, withPositiveText, withCancelListener
 * and the like) are overridden to call this class's setX methods. Those call the super versions
 * and return this, so chains through either set of names end in the base builder while keeping the
 * HtmlAlertDialog type. show() decides at the last moment whether the layout is attached, so
 * setMessage must be called before show.
 */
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

public class HtmlAlertDialog extends ModalDialogBuilder {

    /**
     * Kept so that setMessage(int) can resolve string resources.
     */
    private Context context;

    private View contentView;
    private TextView messageView;
    private CheckBox checkBox;

    public HtmlAlertDialog(Context context) {
        this(context, true);
    }

    /**
     * With autolink true, Linkify.ALL makes web URLs, email addresses, phone numbers and map
     * addresses in the message clickable.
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

    @Override
    public ModalDialogBuilder positiveButton(int textId, OnClickListener onClickListener) {
        // The typed setter delegates to super.positiveButton, so this override does not recurse
        // into itself.
        return setPositiveButton(textId, onClickListener);
    }

    @Override
    public ModalDialogBuilder negativeButton(int textId, OnClickListener onClickListener) {
        return setNegativeButton(textId, onClickListener);
    }

    @Override
    public ModalDialogBuilder withCancelListener(OnCancelListener onCancelListener) {
        return setOnCancelListener(onCancelListener);
    }

    @Override
    public ModalDialogBuilder withDismissListener(OnDismissListener onDismissListener) {
        return setOnDismissListener(onDismissListener);
    }

    public HtmlAlertDialog setTitle(int titleId) {
        super.setTitle(titleId);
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

    public HtmlAlertDialog setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public AlertDialog show() {
        // The layout is attached only when its message or checkbox is visible; otherwise
        // setView(null) clears any view set earlier, so the dialog shows only its title and
        // buttons.
        if (messageView.getVisibility() == View.VISIBLE || checkBox.getVisibility() == View.VISIBLE) {
            setView(contentView);
        } else {
            setView(null);
        }
        return super.show();
    }

    @Override
    public ModalDialogBuilder neutralButton(int textId, OnClickListener onClickListener) {
        return setNeutralButton(textId, onClickListener);
    }

    /**
     * Resolves the resource first and then takes the HTML path below, so resource strings may
     * contain markup.
     */
    public HtmlAlertDialog setMessage(int messageId) {
        return setMessage(context.getString(messageId));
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
     * Html.fromHtml turns tags into styled spans and collapses plain line breaks, so messages need
     * <br> for new lines. A null message hides the text view, and show() then leaves the layout
     * out.
     */
    public HtmlAlertDialog setMessage(CharSequence message) {
        if (message != null) {
            messageView.setText(Html.fromHtml(message.toString()));
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        return this;
    }

    @Override
    public ModalDialogBuilder withPositiveText(CharSequence text, OnClickListener onClickListener) {
        // Same delegation pattern as the resource-id hooks, routed through the CharSequence
        // setters.
        return setPositiveButton(text, onClickListener);
    }

    public HtmlAlertDialog setPositiveButton(int textId, OnClickListener onClickListener) {
        super.positiveButton(textId, onClickListener);
        return this;
    }

    @Override
    public ModalDialogBuilder withNegativeText(CharSequence text, OnClickListener onClickListener) {
        return setNegativeButton(text, onClickListener);
    }

    public HtmlAlertDialog setNegativeButton(int textId, OnClickListener onClickListener) {
        super.negativeButton(textId, onClickListener);
        return this;
    }

    @Override
    public ModalDialogBuilder withNeutralText(CharSequence text, OnClickListener onClickListener) {
        return setNeutralButton(text, onClickListener);
    }

    public HtmlAlertDialog setNeutralButton(int textId, OnClickListener onClickListener) {
        super.neutralButton(textId, onClickListener);
        return this;
    }

    public HtmlAlertDialog setPositiveButton(CharSequence text, OnClickListener onClickListener) {
        super.withPositiveText(text, onClickListener);
        return this;
    }

    public HtmlAlertDialog setNegativeButton(CharSequence text, OnClickListener onClickListener) {
        super.withNegativeText(text, onClickListener);
        return this;
    }

    public HtmlAlertDialog setNeutralButton(CharSequence text, OnClickListener onClickListener) {
        super.withNeutralText(text, onClickListener);
        return this;
    }

}
