/*
 * Builds a dialog listing subscription offers taken from the session state. The list keeps only
 * subscriptions whose service name matches the key of PaymentService.ADMOB_TARIFF, sorts them, and
 * gives each one a row. A click on a row or on its button starts a purchase of that product
 * through the app's billing for the current user, and every click closes the dialog. The
 * constructor builds the rows immediately, so the session's subscriptions must already be loaded
 * (fillFromPaymentResponse); setUser then fills avatar and name, and show displays the dialog.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.Utils;
import com.talbevan.android.meetserver.models.Subscription;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscribeDialog implements View.OnClickListener {

    private Activity activity;
    private Dialog dialog;

    public SubscribeDialog(Activity activity) {
        this.activity = activity;
        this.dialog = new Dialog(activity, R.style.Theme_AudioDialog);
        dialog.setContentView(R.layout.subscribe_dialog);
        ViewGroup container = findContainer();
        inflateSubscriptions(container);
    }

    /**
     * The service name is compared ignoring case; a null session list yields an empty result and
     * therefore a dialog without rows.
     */
    private List<Subscription> findSubscriptions() {
        List<Subscription> result = new ArrayList<Subscription>();
        List<Subscription> subscriptions = getSessionState().getSubscriptions();
        if (subscriptions != null) {
            String tariffKey = PaymentService.ADMOB_TARIFF.getKey();
            for (Subscription subscr : subscriptions) {
                if (tariffKey.equalsIgnoreCase(subscr.getServiceName())) {
                    result.add(subscr);
                }
            }
        }

        // Sorts by Subscription's own natural ordering, which sets the row order on screen.
        Collections.sort(result);

        return result;
    }

    private SessionState getSessionState() {
        return MeetApp.getInstance().getSessionState();
    }

    private ViewGroup findContainer() {
        return (ViewGroup) dialog.findViewById(R.id.container);
    }

    private View inflateSubscription(LayoutInflater inflater, ViewGroup container, Subscription subscr) {
        // attachToRoot is false so the container supplies the layout params; the caller adds the
        // row itself.
        View result = inflater.inflate(R.layout.subscription_item, container, false);

        Resources res = container.getResources();
        // 4 dp of bottom padding is converted to pixels for the current screen density and spaces
        // consecutive rows.
        int bottom = Utils.dpToPx(res, 4);
        result.setPadding(0, 0, 0, bottom);

        TextView duration = result.findViewById(R.id.duration);
        String durationStr = MeetApp.getInstance().formatUnits(subscr.getUnitsType(), subscr.getDuration());
        duration.setText(durationStr);

        TextView price = result.findViewById(R.id.price);
        price.setText(res.getString(R.string.subscr_cost_format, subscr.getCost()));

        TextView costPerDay = result.findViewById(R.id.cost_per_day);
        costPerDay.setText(subscr.getCostPerDay());

        View button = result.findViewById(R.id.button);
        button.setTag(subscr);
        button.setOnClickListener(this);

        return result;
    }

    private void inflateSubscriptions(ViewGroup container) {
        Context context = dialog.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<Subscription> subscriptions = findSubscriptions();
        for (Subscription subscr : subscriptions) {
            View item = inflateSubscription(inflater, container, subscr);
            item.setTag(subscr);
            item.setOnClickListener(this);
            container.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A clicked view without a Subscription tag only closes the dialog.
        if (tag instanceof Subscription) {
            Subscription subscription = (Subscription) tag;
            MeetApp meetApp = MeetApp.getInstance();
            // getUser throws IllegalStateException if the session has no user, and in that case
            // the dismiss below is not reached.
            meetApp.getBilling().meetPurchase(activity, subscription.getProductId(),
                    meetApp.getSessionState().getUser().getId());
        }
        dialog.dismiss();
    }

    public void setUser(User user) {
        ImageView avatar = dialog.findViewById(R.id.avatar);
        // The gender's avatar is put into the view first, then General.tryDownloadImage is asked
        // to load the user's avatar URL into the same view.
        user.getGender().setAvatar(avatar);
        General.tryDownloadImage(avatar, user.getAvatarUrl());

        TextView name = dialog.findViewById(R.id.name);
        name.setText(user.getName());
    }

    public void show() {
        dialog.show();
    }
}
