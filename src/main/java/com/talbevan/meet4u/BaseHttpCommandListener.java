/*
 * Default handling of backend command results for screens built on MeetActivity; beforeSend and
 * afterReceive are forwarded to the activity. onResponse unlocks clicks, applies any balance from
 * a successful MoneyResponse, then routes the reply: to onResponseAfterDestroy when the activity
 * is already destroyed, to onFailResponse for error replies, and otherwise it stores the session
 * time and calls onSuccessfullResponse. Subclasses override the empty hooks; onFailResponse
 * handles maintenance, lost session and captcha itself and shows the server message for any other
 * error.
 */
package com.talbevan.meet4u;

import com.google.android.material.snackbar.Snackbar;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.BussinessError;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.HttpCommandListener;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.responses.MoneyResponse;

public class BaseHttpCommandListener implements HttpCommandListener {

    protected final MeetActivity activity;

    BaseHttpCommandListener(MeetActivity activity) {
        this.activity = activity;
    }


    @Override
    public void afterReceive(HttpCommand httpCommand) {
        activity.afterReceive(httpCommand);
    }

    @Override
    public void beforeSend(HttpCommand httpCommand) {
        activity.beforeSend(httpCommand);
    }

    @Override
    public void onError(HttpCommand httpCommand, int errorCode, String errorMessage) {
        debug("HTTP ERROR: " + errorCode + "/" + errorMessage);
        activity.unlockClicks();
        if (!activity.checkInternetConnection()) {
            activity.showConnectionDialog(false);
        }
    }

    protected void onFailResponse(HttpCommand httpCommand, Response response) {
        // The reply's code is mapped to a BussinessError to choose among maintenance, session,
        // captcha and a plain message.
        BussinessError bussinessError = BussinessError.fromCode(response.getCode());
        debug("command: " + httpCommand + " failed: " + bussinessError);

        if (bussinessError == BussinessError.UNDER_MAINTENANCE) {
            MaintenanceActivity.show(activity, R.string.under_maintenance);
        } else if (bussinessError == BussinessError.NO_SESSION) {
            LogRegActivity.show(activity);
        } else if (bussinessError == BussinessError.CAPTCHA_NEED) {
            // The error reply carries the address of the captcha image.
            Captcha.start(activity, response.getErrorDto().optString("captchaUrl"));
        } else {
            Snackbar.make(FindView.id(activity, android.R.id.content), response.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPartSent(HttpCommand httpCommand, int currentBytes, int allBytes) {

    }

    @Override
    public void onResponse(HttpCommand httpCommand, Response response) {
        debug("Response: " + response.toString());
        activity.unlockClicks();

        SessionState sessionState = MeetApp.getInstance().getSessionState();
        // The balance is updated before the destroyed check, so it still applies when the screen
        // is already gone.
        if (response instanceof MoneyResponse && !response.isError()) {
            MoneyResponse moneyResponse = (MoneyResponse) response;
            sessionState.updateBalanace(moneyResponse);
            activity.updateMenuFragment();
        }

        if (activity.isCustomDestroyed()) {
            onResponseAfterDestroy(httpCommand, response);
            return;
        }

        if (response.isError()) {
            onFailResponse(httpCommand, response);
        } else {
            // Only successful replies refresh the last session time.
            sessionState.setLastSessionTime(System.currentTimeMillis());
            onSuccessfullResponse(httpCommand, response);
        }
    }

    protected void onResponseAfterDestroy(HttpCommand command, Response response) {

    }

    protected void onSuccessfullResponse(HttpCommand httpCommand, Response response) {

    }

    /**
     * Has an empty body, so the messages built for it go nowhere.
     */
    protected final void debug(String message) {
    }

}
