/*
 * Lists bids fetched from the backend, one row per bid with its points and expiry time, and offers
 * a button that opens the payments dialog for PaymentService.LOOK_AT_ME and closes this one.
 * onCreateDialog shows the loading view and sends the bids command at once; the success callback
 * removes rows after the three header children, inflates a row for each bid and hides the loading
 * view. Error replies go to the default handling of BaseHttpCommandListener and leave the loading
 * view visible.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Bid;
import com.talbevan.android.meetserver.models.responses.BidsResponse;

import java.util.Date;
import java.util.List;

public class BidsDialog extends MeetDialog {

    private Button featureMeButton;
    private View loadingView;
    private ViewGroup bidsView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.bids_dialog);
        loadingView = FindView.id(dialog, R.id.loading);
        bidsView = FindView.id(dialog, R.id.bids);
        featureMeButton = FindView.id(dialog, R.id.feature_me);
        featureMeButton.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                PaymentsDialog.show(getActivity(), PaymentService.LOOK_AT_ME);
                dismiss();
            }
        });
        loadingView.setVisibility(View.VISIBLE);

        // The host must be a MeetActivity, or this cast throws.
        final MeetActivity activity = (MeetActivity) getActivity();
        activity.disableWaitForNextCommand();
        activity.backend.sendBidsCommand(new BaseHttpCommandListener(activity) {
            @Override
            protected void onSuccessfullResponse(HttpCommand httpCommand, Response response) {
                // An answer that comes after the dialog is closed is dropped.
                if (!isAdded()) return;
                BidsResponse bidsResponse = (BidsResponse) response;
                List<Bid> bids = bidsResponse.getBids();

                clearBidsView();
                adaptBids(bids);
                loadingView.setVisibility(View.GONE);
            }
        });

        return dialog;
    }

    // keeps the first three (header) children of the bids container
    private void clearBidsView() {
        int childCount = bidsView.getChildCount();
        if (childCount > 3) {
            // With seven children, removeViews(3, 4) leaves only indexes 0 to 2.
            bidsView.removeViews(3, childCount - 3);
        }
    }

    private void adaptBids(List<Bid> bids) {

        for (Bid bid : bids) {
            // Inflated with the container as parent for its layout params but not attached, then
            // added explicitly.
            View bidRow = getActivity().getLayoutInflater().inflate(R.layout.bid_row, bidsView, false);
            adaptBid(bid, bidRow);
            bidsView.addView(bidRow);
        }
    }

    private void adaptBid(Bid bid, View bidRow) {
        TextView pointsText = FindView.id(bidRow, R.id.points);
        TextView expireText = FindView.id(bidRow, R.id.expire);
        pointsText.setText(Integer.toString(bid.getPoints()));
        Date expireDate = bid.getExpireDate();
        // A bid without an expiry date keeps the layout's default text; otherwise the session's
        // local time is shown as an ISO year-month-day date followed by 24-hour hours and minutes.
        if (expireDate != null) {
            expireText.setText(
                    String.format("%1$tF %1$tR", MeetApp.getInstance().getSessionState().localTime(expireDate.getTime()))
            );
        }
    }

    public static void show(FragmentActivity activity) {
        BidsDialog dialog = new BidsDialog();
        dialog.show(activity.getSupportFragmentManager(), "bids");
    }
}
