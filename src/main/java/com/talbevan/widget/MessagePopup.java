/*
 * Shows a full-width banner, inflated from a layout (message_dialog by default), overlapping the
 * top of an anchor view. It holds an icon, message text and a close control. The inflated content
 * view is kept across shows, and each show wraps it in a new PopupWindow. One handler carries both
 * the display runnable and the auto-dismiss timer, so a later show cancels both before starting
 * again. Both themes set the icon image and the shared background and text colours.
 */
package com.talbevan.widget;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.core.widget.PopupWindowCompat;

import com.talbevan.android.FindView;
import com.talbevan.meet4u.R;

public class MessagePopup {
    private int duration;
    private View contentView;
    private volatile PopupWindow popup;
    /**
     * Bound to the Looper of the thread that builds the instance. The display and timer runnables
     * are posted here, so show and dismiss act on that thread.
     */
    private final Handler handler = new Handler();
    private ImageView iconView;
    private TextView messageView;

    public MessagePopup(Context context) {
        this(context, R.layout.message_dialog);
    }

    private void setBlueTheme() {
        final int blue = 0xFFB9D6EC;
        contentView.setBackgroundColor(blue);

        final int darkBlue = 0xFF284155;
        messageView.setTextColor(darkBlue);
    }

    public void applyFreepointsTheme() {
        iconView.setImageResource(R.drawable.ng_freepoints_notification_icon);
        setBlueTheme();
    }

    public void applyPremiumTheme() {
        iconView.setImageResource(R.drawable.ng_premium_icon);
        setBlueTheme();
    }

    public void changeBannerTextImage(@DrawableRes int resId) {
        // A layout passed to the second constructor may lack text_img. When the lookup gives null,
        // the call does nothing.
        ImageView imageView = FindView.id(contentView, R.id.text_img);
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }

    public void dismiss() {
        if (popup != null) {
            if (popup.isShowing()) {
                try {
                    popup.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        popup = null;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        contentView.setOnClickListener(listener);
    }

    public void setText(CharSequence text) {
        messageView.setText(text);
    }

    public void show(final View anchor) {
        // A banner still showing closes, and the timer of an earlier show no longer runs.
        dismiss();
        handler.removeCallbacksAndMessages(null);
        // Width matches the parent and height wraps the content, so the banner spans the screen at
        // whatever height the layout needs.
        popup = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(R.style.clickable_toast);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // With overlap set, the drop-down is placed over the anchor instead of below
                    // it. With zero offsets, the banner's top-left meets the anchor's top-left.
                    PopupWindowCompat.setOverlapAnchor(popup, true);
                    PopupWindowCompat.showAsDropDown(popup, anchor, 0, 0, Gravity.TOP | Gravity.LEFT);
                } catch (Exception ignored) {
                }
            }
        });

        // With a duration of zero or less, no timer is set. The banner then stays until the close
        // view is tapped or dismiss is called.
        if (duration > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, duration);
        }
    }

    public MessagePopup(Context context, @LayoutRes int layoutId) {
        // The layout is inflated with no parent. The views with ids icon and message are kept for
        // the theme and text setters, and the view with id close is wired to dismiss.
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        iconView = FindView.id(contentView, R.id.icon);
        messageView = FindView.id(contentView, R.id.message);

        FindView.id(contentView, R.id.close).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
