/*
 * Lets the user pick a number of winks from a fixed list, labels each choice with its points cost
 * from the session price list, and checks the balance before sending. The send button maps the
 * spinner position to a count and stops at the funds check when money is short. Otherwise it sends
 * the wink bomb command. On success a snackbar reports the count from the server's response and
 * the dialog closes.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Price;
import com.talbevan.android.meetserver.models.responses.WinkBombResponse;

import java.util.ArrayList;
import java.util.List;

public class WinkBombDialog extends MeetDialog {
    /**
     * Spinner labels are built in this order, so a spinner position indexes this array directly.
     */
    private static final int[] NUM_WINKS = {10, 20, 30, 50, 100, 200, 300, 500};

    private Spinner winksSpinner;

    private void sendWinkBombCommand(int numWinks) {
        final Backend backend = MeetApp.getBackend();
        final MeetActivity activity = (MeetActivity)getActivity();
        activity.disableWaitForNextCommand();
        backend.sendWinkBombCommand(numWinks, new BaseHttpCommandListener(activity) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                // The response can arrive after the dialog is gone, and then nothing is shown.
                if (!WinkBombDialog.this.isAdded()) return;

                final WinkBombResponse r = (WinkBombResponse) response;
                // The message uses the count the server returns, not the count that was requested.
                final int numWinks = r.getNumWinks();
                final String message = WinkBombDialog.this.getResources().getString(R.string.result_wink_bomb, numWinks);
                Snackbar.make(FindView.id(WinkBombDialog.this.getActivity(), android.R.id.content), message, Snackbar.LENGTH_LONG).show();
                WinkBombDialog.this.dismiss();
            }
        });
    }

    public static void show(FragmentActivity activity) {
        final WinkBombDialog dlg = new WinkBombDialog();
        dlg.show(activity.getSupportFragmentManager(), "winkBomb");
    }

    /**
     * Looks up the price whose service name matches the wink bomb key, ignoring case, and takes
     * the first match. With no price list or no match the cost is 1 point per wink.
     */
    private int winkCost() {
        final List<Price> prices = MeetApp.getInstance().getSessionState().getPrices();
        int winkCost = 1;
        if (prices != null) {
            final String winkService = PaymentService.WINK_BOMB.getKey();
            for (Price price : prices) {
                if (winkService.equalsIgnoreCase(price.getServiceName())) {
                    winkCost = price.getCostInPoints();
                    break;
                }
            }
        }
        return winkCost;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.wink_bomb_dialog);
        // The money panel shares the dialog's click lock.
        final MoneyInfo moneyInfo = new MoneyInfo(clickLock);
        moneyInfo.findViews(FindView.id(dialog, R.id.money_container));
        moneyInfo.updateState();

        final int cost = winkCost();

        winksSpinner = FindView.id(dialog, R.id.wink_bomb);
        List<String> data = new ArrayList<>();
        for (int numWinks : NUM_WINKS) {
            // Each label carries the count and its total cost, for example 50 winks at 3 points
            // shows 150.
            final String numWinksStr = getResources().getString(R.string.num_winks_format, numWinks, numWinks * cost);
            data.add(numWinksStr);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_item, data);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        winksSpinner.setAdapter(adapter);

        final Button sendButton = FindView.id(dialog, R.id.send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 3 gives 50 winks. At a cost of 3 that needs 150 points.
                final int numWinks = NUM_WINKS[winksSpinner.getSelectedItemPosition()];
                final int moneyNeeded = numWinks * cost;
                // When funds are short the helper returns true and nothing is sent.
                if (General.toMoneyIfNotEnoughMoney(getActivity(), moneyNeeded)) {
                    return;
                }
                sendWinkBombCommand(numWinks);
            }
        });

        return dialog;
    }
}
