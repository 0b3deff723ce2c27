/*
 * onCreate builds the screen: one button per wish type that opens the create dialog, the remove
 * button, the pushes switch, and the list of wishes around backed by wishesAround. updateState
 * chooses between the own wish with its timer and the type buttons, depending on the session's
 * current wish. Each onResume fetches the wishes around again, replaces the list and stores their
 * count in the session. The create, remove and join dialogs are all opened with this activity.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.list.ViewHolderListAdapter;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Wish;
import com.talbevan.android.meetserver.models.responses.WishesResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The own wish with the time it has left, or the kinds of wish to make one; the wishes of the
 * others around, to join; and the switch of the pushes of new wishes around.
 */
public class WishesActivity extends MeetActivity implements AdapterView.OnItemClickListener {

    private final List<Wish> wishesAround = new ArrayList<Wish>();
    private ViewHolderListAdapter<Wish> adapter;

    public static void show(Context context) {
        context.startActivity(new Intent(context, WishesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wishes_activity);
        final SessionState sessionState = MeetApp.getInstance().getSessionState();
        ViewGroup types = FindView.id(this, R.id.wish_types);
        // One button per enum value, in declaration order; the final loop variable lets each
        // listener open the dialog for its own type.
        for (final Wish.Type type : Wish.Type.values()) {
            Button button = new Button(this);
            button.setText(type.getStringResId());
            button.setCompoundDrawablesWithIntrinsicBounds(type.getDrawableResId(), 0, 0, 0);
            button.setOnClickListener(new ClickLockListener(clickLock) {
                @Override
                public void onLockedClick(View view) {
                    WishCreateDialog.show(WishesActivity.this, type);
                }
            });
            types.addView(button);
        }
        FindView.id(this, R.id.remove_wish).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                // The wish is read from the session at click time, so the dialog gets the current
                // one rather than the one present at onCreate.
                WishRemoveDialog.show(WishesActivity.this, sessionState.getWish());
            }
        });
        CompoundButton pushes = FindView.id(this, R.id.wish_pushes);
        // The stored setting is applied before the listener is attached, so this first setChecked
        // sends no command.
        pushes.setChecked(sessionState.isNewWishAroundPushesEnabled());
        pushes.setOnCheckedChangeListener((button, checked) -> backend.sendNewWishAroundPushesCommand(checked,
                new BaseHttpCommandListener(this) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        // The session takes the new setting only after the server has answered
                        // successfully.
                        sessionState.setNewWishAroundPushesEnabled(checked);
                    }
                }));
        // Rows use the wish_item layout over wishesAround, the list that onResume refills.
        adapter = new ViewHolderListAdapter<Wish>(wishesAround, getLayoutInflater(), R.layout.wish_item);
        ListView list = FindView.id(this, R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        updateState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so the list is fetched again whenever the screen comes back.
        backend.sendWishesAroundCommand(new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                // Clearing and then adding replaces the whole list with the reply;
                // notifyDataSetChanged follows because the adapter reads this same list.
                wishesAround.clear();
                wishesAround.addAll(((WishesResponse) response).getWishes());
                adapter.notifyDataSetChanged();
                // The session count is updated first, and the menu fragment is refreshed after it.
                MeetApp.getInstance().getSessionState().setNumWishesAround(wishesAround.size());
                updateMenuFragment();
            }
        });
    }

    /**
     * Shows the own wish with its timer, or, without one, the kinds of wish.
     */
    public void updateState() {
        SessionState sessionState = MeetApp.getInstance().getSessionState();
        Wish wish = sessionState.getWish();
        // The two views are opposites: with a wish, the own wish shows and the type buttons hide;
        // without one, the reverse.
        FindView.id(this, R.id.wish).setVisibility(wish != null ? View.VISIBLE : View.GONE);
        FindView.id(this, R.id.wish_types).setVisibility(wish != null ? View.GONE : View.VISIBLE);
        if (wish != null) {
            ((WishTimerView) FindView.id(this, R.id.wish_timer)).start(wish, sessionState);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped wish goes to the join dialog.
        WishJoinDialog.show(this, adapter.getItem(position));
    }
}
