/*
 * Supplies the rows of the payment list. init filters the session's prices and subscriptions down
 * to those whose service name matches one PaymentService key, then sorts them into a single list
 * that getCount, getItem and getView read. Subscription rows show duration, cost and cost per day.
 * Other prices show one button carrying the point cost. Every row button carries its Price as the
 * view tag and reports to the single listener passed in, which PaymentsDialog sets to itself.
 */
package com.talbevan.meet4u;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.android.meetserver.models.Price;
import com.talbevan.android.meetserver.models.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentAdapter extends BaseAdapter {

    private final View.OnClickListener listener;
    private final LayoutInflater inflater;

    public PaymentAdapter(View.OnClickListener listener, LayoutInflater inflater) {
        this.listener = listener;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // prices is assigned only in init, so init must run before the adapter is handed to a
        // list, or this call meets a null list.
        return prices.size();
    }

    @Override
    public Price getItem(int position) {
        return prices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the price's own id.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        Price price = getItem(position);
        Resources res = parent.getContext().getResources();

        // A Subscription is also a Price, so both kinds share the list but get different layouts.
        // A subscription's button starts a store purchase in PaymentsDialog, while a plain price's
        // button asks to spend points.
        if (price instanceof Subscription) {
            Subscription subscription = (Subscription) price;
            // convertView is not reused, so each call inflates a fresh row; this also keeps the
            // two layouts from being mixed up.
            v = inflater.inflate(R.layout.subscription_item, null);
            TextView duration = v.findViewById(R.id.duration);
            duration.setText(MeetApp.getInstance().formatUnits(subscription.getUnitsType(), subscription.getDuration()));

            TextView priceView = v.findViewById(R.id.price);
            priceView.setText(res.getString(R.string.subscr_cost_format, subscription.getCost()));

            TextView costPerDay = v.findViewById(R.id.cost_per_day);
            costPerDay.setText(subscription.getCostPerDay());

            View button = v.findViewById(R.id.button);
            // The Price in the tag is how the shared listener learns which row was tapped;
            // PaymentsDialog reads it back with getTag.
            button.setTag(price);
            button.setOnClickListener(listener);
        } else {
            v = inflater.inflate(R.layout.payment_item, null);
            String units = price.getUnitsType();
            String text;
            // Point-unit prices show only the point cost. Time-unit prices also show the duration
            // through MeetApp.formatUnits, for example a day-unit price of duration 7.
            if ("point".equals(units)) {
                text = res.getString(R.string.point_price_item, price.getCostInPoints());
            } else {
                text = res.getString(R.string.price_item, MeetApp.getInstance().formatUnits(units, price.getDuration()), price.getCostInPoints());
            }
            Button button = v.findViewById(R.id.button);
            button.setText(text);
            button.setTag(price);
            button.setOnClickListener(listener);
            View flag = v.findViewById(R.id.bestseller_flag);
            // the 7-day package is highlighted as the bestseller
            if ("day".equals(units) && price.getDuration() == 7) {
                button.setBackgroundResource(R.drawable.button_green_selector);
                flag.setVisibility(View.VISIBLE);
            } else {
                button.setBackgroundResource(R.drawable.button_blue_selector);
                flag.setVisibility(View.GONE);
            }
        }

        return v;
    }

    public void init(List<Price> allPrices, List<Subscription> allSubscriptions, PaymentService service) {
        prices = new ArrayList<Price>();
        String key = service.getKey();
        if (allPrices != null) {
            for (Price price : allPrices) {
                // Matching ignores case, and equalsIgnoreCase returns false for a null service
                // name, so such prices are skipped. A null input list simply adds nothing.
                if (key.equalsIgnoreCase(price.getServiceName())) {
                    prices.add(price);
                }
            }
        }
        if (allSubscriptions != null) {
            for (Subscription subscription : allSubscriptions) {
                if (key.equalsIgnoreCase(subscription.getServiceName())) {
                    prices.add(subscription);
                }
            }
        }

        // Plain prices and subscriptions are ordered together by Price's natural ordering, not
        // grouped by kind.
        Collections.sort(prices);
    }

    private List<Price> prices;
}
