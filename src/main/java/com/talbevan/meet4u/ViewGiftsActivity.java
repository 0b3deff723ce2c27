/*
 * Lists the gifts of the user whose id the intent carries, in a grid adapter that starts empty and
 * has this activity as its items factory. createMoreItems turns the offset it is given into a page
 * number and sends the request. It then hands the reply's items and total count back through the
 * handler it received. Rows are reused views of the gift item layout. A tap looks up the gift at
 * that position and opens its user's profile.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Gift;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.list.GridHandler;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

import java.util.ArrayList;

/**
 * The gifts a user received, with who gave each, a page at a time; a tap opens the giver.
 */
public class ViewGiftsActivity extends MeetActivity implements ListItemsFactory<Gift>, AdapterView.OnItemClickListener {

    private static final int PAGE_SIZE = 30;
    private static final LongBundleParam contactId = new LongBundleParam("contactId");

    private GiftsAdapter adapter;

    public static void show(Context context, User user) {
        Intent intent = new Intent(context, ViewGiftsActivity.class);
        contactId.put(intent, user.getId());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid of users' layout: a ListView with the id grid.
        setContentView(R.layout.flirts_activity);
        adapter = new GiftsAdapter(this);
        // Starts with an empty list and the no_results text; gifts are then added through the
        // handler passed to createMoreItems.
        adapter.create(this, null, R.string.no_results, new ArrayList<Gift>());
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void createMoreItems(final ListHandler<Gift> handler, int offset) {
        disableWaitForNextCommand();
        // Pages are numbered from 1: offset 0 asks for page 1 and offset 30 for page 2. The
        // division truncates, so an offset such as 45 also maps to page 2.
        backend.sendViewGiftsCommand(contactId.get(getIntent()), offset / PAGE_SIZE + 1, PAGE_SIZE,
                new BaseHttpCommandListener(this) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        PagedResponse<Gift> gifts = (PagedResponse<Gift>) response;
                        // The total goes with the items, so the handler is told how many gifts
                        // exist beyond those loaded.
                        handler.takeMoreItems(gifts.getTotalCount(), gifts.getItems());
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        General.toContactProfile(this, adapter.getItem(position).getUser());
    }

    private static class GiftsAdapter extends GridHandler<Gift> {

        GiftsAdapter(ListItemsFactory<Gift> factory) {
            super(factory);
        }

        @Override
        public View subView(int position, View convertView, ViewGroup parent, int itemPosition) {
            Gift gift = getItem(position);
            // A recycled row is reused as it is, so both the image and the text are set on every
            // call, overwriting the previous gift's.
            View item = convertView != null ? convertView : inflater.inflate(R.layout.give_gift_item, parent, false);
            General.tryDownloadImage(FindView.<ImageView>id(item, R.id.photo), gift.getSmallUrl());
            FindView.<TextView>id(item, R.id.text).setText(gift.getPresenterName());
            return item;
        }
    }
}
