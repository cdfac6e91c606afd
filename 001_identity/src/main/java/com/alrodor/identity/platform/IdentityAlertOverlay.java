/*
 * A FrameLayout that inflates its layout into itself and routes clicks on its confirm and cancel
 * views to a single listener; the text setters write straight into the four views, and
 * setButtonType shows or hides the cancel view.
 */
package com.alrodor.identity.platform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message box laid over the screen, with a confirm and an optional cancel button.
 */
public class IdentityAlertOverlay extends FrameLayout {

    public interface CommAlertOverlayListener {
        void onConfirm();

        void onCancel();
    }

    private final TextView title;
    private final TextView message;
    private final TextView confirm;
    private final TextView cancel;
    /**
     * May stay null, in which case clicks are ignored; setting a new listener replaces the old
     * one.
     */
    private CommAlertOverlayListener listener;

    public IdentityAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout's views here, so the lookups below
        // resolve; an id missing from the layout leaves a null field and the listener setup below
        // throws.
        inflate(context, R.layout.identity_alert_overlay, this);
        title = findViewById(R.id.overlay_title);
        message = findViewById(R.id.overlay_message);
        confirm = findViewById(R.id.overlay_confirm);
        cancel = findViewById(R.id.overlay_cancel);
        // The listener is read at click time, so one set after construction still receives clicks.
        confirm.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            }
        });
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setMessageText(String text) {
        message.setText(text);
    }

    public void setConfirmText(String text) {
        confirm.setText(text);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }

    /**
     * true: confirm and cancel; false: confirm alone.
     */
    public void setButtonType(boolean twoButtons) {
        // GONE rather than INVISIBLE, so the hidden cancel view takes no space and the confirm
        // view can spread into it.
        cancel.setVisibility(twoButtons ? View.VISIBLE : View.GONE);
    }

    public void setCommAlertOverlayListener(CommAlertOverlayListener listener) {
        this.listener = listener;
    }
}
