/*
 * Lists the session's premium subscriptions through PaymentAdapter, with this activity passed to
 * the adapter. Billing is asked for subscriptions as the screen opens. A click reads the
 * Subscription from the clicked view's tag and starts a purchase of its product id, tied to the
 * session user's id.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.Subscription;

/**
 * Buying premium: its subscriptions, bought in the store.
 */
public class PremiumActivity extends MeetActivity implements View.OnClickListener {

    public static void show(Context context, boolean fromBanner, int bannerId) {
        context.startActivity(new Intent(context, PremiumActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_activity);
        PaymentAdapter adapter = new PaymentAdapter(this, getLayoutInflater());
        adapter.init(null, MeetApp.getInstance().getSessionState().getSubscriptions(), PaymentService.PREMIUM);
        ListView list = FindView.id(this, R.id.list);
        list.setAdapter(adapter);
        MoneyActivity.requestSubscriptions(MeetApp.getInstance().getBilling());
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must hold a Subscription, or this cast fails.
        Subscription subscription = (Subscription) v.getTag();
        MeetApp.getInstance().getBilling().meetPurchase(this, subscription.getProductId(),
                MeetApp.getInstance().getSessionState().getUser().getId());
    }
}
