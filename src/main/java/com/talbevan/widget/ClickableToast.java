/*
 * Shows a short tappable message with a trailing arrow in a non-focusable, touchable popup placed
 * over an anchor view, and closes it on a timer or on tap. The constructor builds the text view
 * and popup once, and the setters then style and wire them. show measures the text, works out
 * offsets from the gravity bits, posts the display onto the anchor's queue and schedules dismiss
 * after duration milliseconds. dismiss nulls the popup, so runnables that fire after it find null
 * and skip.
 */
package com.talbevan.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbevan.android.Utils;
import com.talbevan.meet4u.R;

public class ClickableToast implements View.OnClickListener {
    /**
     * Delay in milliseconds before the automatic dismiss. It defaults to 0, which schedules the
     * dismissal with no delay.
     */
    private int duration;
    private TextView contentView;
    /**
     * Read by the posted show runnable and by dismiss, which sets it to null.
     */
    private volatile PopupWindow popup;
    private View.OnClickListener listener;

    public ClickableToast(Context context) {
        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        contentView.setBackgroundResource(R.drawable.audio_dialog_shape);
        contentView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.white_arrow, 0);
        int padding = Utils.dpToPx(context.getResources(), 15);
        contentView.setCompoundDrawablePadding(padding);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setMinHeight(Utils.dpToPx(context.getResources(), 48));
        popup = new PopupWindow(contentView);
        popup.setAnimationStyle(R.style.clickable_toast);
        popup.setFocusable(false);
        popup.setTouchable(true);
    }

    public void dismiss() {
        if (popup != null) {
            if (popup.isShowing()) {
                // PopupWindow.dismiss can throw IllegalArgumentException when its window is
                // already detached. The exception is swallowed so the field below still clears.
                try {
                    popup.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
        }
        popup = null;
    }

    @Override
    public void onClick(View v) {
        // The caller's listener runs before the toast closes. This method is only registered by
        // setOnClickListener, after the listener has been stored.
        listener.onClick(v);
        dismiss();
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        contentView.setOnClickListener(this);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popup.setOnDismissListener(listener);
    }

    public void setText(String text) {
        contentView.setText(text);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    public void show(final View anchor, int viewWidth, int viewHeight, int gravity) {
        // The width is forced to exactly 80% of viewWidth, and the height is capped at viewHeight.
        // For example, viewWidth 1000 gives w = 800, and CENTER_HORIZONTAL then gives x = (1000 -
        // 800) / 2 = 100.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(viewWidth * 8 / 10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.AT_MOST));
        int w = contentView.getMeasuredWidth();
        int h = contentView.getMeasuredHeight();
        int x = 0;
        int y = 0;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                x = 0;
                break;
            case Gravity.CENTER_HORIZONTAL:
                x = (viewWidth - w) / 2;
                break;
            case Gravity.RIGHT:
                x = viewWidth - w;
                break;
        }
        // showAsDropDown measures offsets from the anchor's bottom-left corner, so negative y
        // moves the popup up. With viewHeight 600 and h 120, TOP gives -600, CENTER_VERTICAL gives
        // -600 + 240 = -360, and BOTTOM gives -120. Gravity with no vertical bits leaves y at 0,
        // just below the anchor.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y = -viewHeight;
                break;
            case Gravity.CENTER_VERTICAL:
                y = -viewHeight + (viewHeight - h) / 2;
                break;
            case Gravity.BOTTOM:
                y = -h;
                break;
        }
        final int x0 = x;
        final int y0 = y;
        popup.setWidth(w);
        popup.setHeight(h);

        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (popup != null) {
                    try {
                        popup.showAsDropDown(anchor, x0, y0);
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage(), e);
                    }
                }
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, duration);
    }
}
