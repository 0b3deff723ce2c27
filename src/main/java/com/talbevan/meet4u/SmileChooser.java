/*
 * Lets the direct children of the smile_chooser group in a given view insert their String tag into
 * an EditText on click, replacing any selected text. Each child must be an ImageView whose tag is
 * a String, or onClick throws ClassCastException.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

public class SmileChooser implements View.OnClickListener {

    private final EditText textfield;

    public SmileChooser(EditText textfield) {
        this.textfield = textfield;
    }

    /**
     * Only direct children get the listener; views nested deeper in the group are not wired.
     */
    public void init(View view) {
        ViewGroup layout = findView(view);
        int childCount = layout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);

            child.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        ImageView smile = (ImageView) view;
        String replacement = (String) smile.getTag();

        // Selection start can be past its end when text is selected backwards, so min and max put
        // the bounds in order.
        int start = Math.min(textfield.getSelectionStart(),
                textfield.getSelectionEnd());
        int end = Math.max(textfield.getSelectionStart(),
                textfield.getSelectionEnd());

        // -1 means the field has no selection, so the text goes at the end; when start equals end,
        // replace inserts it at the cursor.
        if (start == -1 || end == -1) {
            textfield.getText().append(replacement);
        } else {
            textfield.getText().replace(start, end, replacement);
        }
    }

    private ViewGroup findView(View view) {
        return view.findViewById(R.id.smile_chooser);
    }
}
