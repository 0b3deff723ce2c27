/*
 * Shows a dialog for entering a 10-digit phone number, prefilled from the last number entered, and
 * passes a valid entry to the listener. show must run first, since it builds the dialog and the
 * views that onClick compares and reads. onClick then validates the number on OK, or just closes
 * the dialog on Cancel.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PhoneInputDialog implements View.OnClickListener {

    public PhoneInputDialog(InputSubmitedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            String number = phoneView.getText().toString();
            // The entry must be exactly ten digits with nothing else. An invalid entry shows the
            // error text and leaves the dialog open for another try.
            if (!number.matches("^\\d{10}$")) {
                errorView.setText(R.string.not_valid_phone);
            } else {
                InputMethodManager imm = (InputMethodManager) phoneView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden and the dialog dismissed before the listener runs, so the
                // listener may open new UI.
                imm.hideSoftInputFromWindow(phoneView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                listener.inputSubmited(number);
            }
        } else if (view == cancelButton) {
            dialog.dismiss();
        }
    }

    public void show(Context context, String lastEnteredNumber) {
        dialog = new Dialog(context, R.style.Theme_AudioDialog);
        dialog.setContentView(R.layout.input_dialog);

        phoneView = dialog.findViewById(R.id.number_edit);
        if (!TextUtils.isEmpty(lastEnteredNumber)) {
            // keep only the last 10 digits
            int l = lastEnteredNumber.length();
            if (l > 10) {
                // The cut counts characters, not digits: a 13-character value keeps its last 10,
                // and any non-digits among them fail the check on OK.
                lastEnteredNumber = lastEnteredNumber.substring(l - 10);
            }
            phoneView.append(lastEnteredNumber);
        }
        errorView = dialog.findViewById(R.id.error);
        okButton = dialog.findViewById(R.id.yes);
        okButton.setOnClickListener(this);
        cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        dialog.show();
    }

    private final InputSubmitedListener listener;
    private Dialog dialog;
    private Button okButton;
    private Button cancelButton;
    private EditText phoneView;
    private TextView errorView;
}
