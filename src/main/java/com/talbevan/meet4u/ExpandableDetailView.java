/*
 * Wraps a caption view and a value container found inside this layout. The value group's
 * visibility is the only record of whether the detail is expanded. The header's tag and click
 * listener let a caller toggle that state from outside.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;

/**
 * An extended profile field: a header with its caption, and below it the value's view, shown
 * only while expanded.
 */
public class ExpandableDetailView extends LinearLayout {

    private TextView captionView;
    private ViewGroup valueGroup;

    public ExpandableDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before any other method, once the children with ids caption and value exist; until
     * then both fields are null.
     */
    public void findViews() {
        captionView = FindView.id(this, R.id.caption);
        valueGroup = FindView.id(this, R.id.value);
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
    }

    public void setValueView(View valueView) {
        // Whatever value view was set before is dropped, so the group holds at most the one view
        // given here.
        valueGroup.removeAllViews();
        valueGroup.addView(valueView);
    }

    public void setHeaderTag(Object tag) {
        captionView.setTag(tag);
    }

    public void setHeaderClickListener(View.OnClickListener listener) {
        captionView.setOnClickListener(listener);
    }

    /**
     * Only VISIBLE counts as expanded, so an INVISIBLE value group reads as shrunk.
     */
    public boolean isExpanded() {
        return valueGroup.getVisibility() == View.VISIBLE;
    }

    public void expand() {
        valueGroup.setVisibility(View.VISIBLE);
    }

    public void shrink() {
        valueGroup.setVisibility(View.GONE);
    }
}
