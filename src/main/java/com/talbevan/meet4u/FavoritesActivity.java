package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.FavouritesResponse;
import com.talbevan.list.ListHandler;

/**
 * The user's favourites in the home screen's grid, a page at a time; a tap opens the user.
 */
public class FavoritesActivity extends FlirtsActivity {

    private static final int PAGE_SIZE = 30;

    public static void show(Context context) {
        context.startActivity(new Intent(context, FavoritesActivity.class));
    }

    /**
     * Back from a user's screen, the list loads again: a favourite may have been removed there.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        adapter.clearItems();
        adapter.reset();
        createMoreItems(adapter, 0);
    }

    @Override
    public void createMoreItems(final ListHandler<User> handler, int offset) {
        disableWaitForNextCommand();
        backend.sendFavoritesListCommand(offset / PAGE_SIZE + 1, PAGE_SIZE, new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                FavouritesResponse favourites = (FavouritesResponse) response;
                handler.takeMoreItems(favourites.getTotalCount(), favourites.getItems());
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        General.toContactProfile(this, adapter.getItem(position));
    }
}
