/*
 * Wraps a caller-supplied view in a non-focusable, touchable PopupWindow and shows it over an
 * anchor. The position comes from gravity bits plus extra pixel offsets dx and dy. There is no
 * timer, so the popup stays until dismiss is called, and dismiss nulls the popup field.
 */
package com.talbevan.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class PopupContainer {
    private View content;
    private volatile PopupWindow popup;

    public PopupContainer(View content) {
        this.content = content;
        popup = new PopupWindow(content);
        popup.setFocusable(false);
        popup.setTouchable(true);
    }

    public void dismiss() {
        if (popup != null) {
            if (popup.isShowing()) {
                try {
                    popup.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
        }
        popup = null;
    }

    public void setAnimationStyle(int animStyle) {
        popup.setAnimationStyle(animStyle);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popup.setOnDismissListener(listener);
    }

    public void show(final View anchor, int viewWidth, int viewHeight, int gravity, int dx, int dy) {
        // Both axes use AT_MOST, so the content keeps its natural size up to the given bounds.
        // That size is what the gravity arithmetic centres or aligns.
        content.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.AT_MOST));
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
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
        // The extra offset is added after gravity alignment. For example, RIGHT with viewWidth
        // 500, w 200 and dx -16 gives x = 300 - 16 = 284.
        x += dx;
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
        y += dy;
        final int x0 = x;
        final int y0 = y;
        popup.setWidth(w);
        popup.setHeight(h);

        // The popup is shown on the anchor's queue, so it appears after the current pass. A
        // dismiss called before then leaves popup null, and nothing is shown.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (popup != null) {
                    popup.showAsDropDown(anchor, x0, y0);
                }
            }
        });
    }
}
