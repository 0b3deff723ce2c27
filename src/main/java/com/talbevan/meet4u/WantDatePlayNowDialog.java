/*
 * Tip dialog built on the encounters tip layout, whose play button only closes it.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.talbevan.android.FindView;

public class WantDatePlayNowDialog extends MeetDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.encounters_tip_dialog);

        Button playButton = FindView.id(dialog, R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }
}
