/*
 * Binds one gift to each grid cell, reusing the recycled cell when one is given. It loads the
 * gift's small picture into the photo view and writes its point cost through a plural resource.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.responses.GiftsResponse;
import com.talbevan.list.GridHandler;
import com.talbevan.list.ListItemsFactory;

/**
 * The gift catalogue in a grid: each gift's picture and price in points.
 */
public class GiveGiftAdapter extends GridHandler<GiftsResponse.Gift> {

    public GiveGiftAdapter(ListItemsFactory<GiftsResponse.Gift> factory) {
        super(factory);
    }

    @Override
    public View subView(int position, View convertView, ViewGroup parent, int itemPosition) {
        GiftsResponse.Gift gift = getItem(position);
        View item = convertView != null ? convertView : inflater.inflate(R.layout.give_gift_item, parent, false);
        General.tryDownloadImage(FindView.<ImageView>id(item, R.id.photo), gift.getSmallUrl());
        int points = gift.getCostInPoints();
        // The cost is passed twice, once to pick the plural form and once as the format argument;
        // for example, 1 and 5 may take different forms, each showing its number.
        FindView.<TextView>id(item, R.id.text).setText(
                parent.getResources().getQuantityString(R.plurals.points, points, points));
        return item;
    }
}
