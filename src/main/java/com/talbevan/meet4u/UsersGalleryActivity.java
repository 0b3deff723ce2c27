/*
 * The screen opens in one of two modes, chosen by what the intent carries. showSingle passes a
 * contact id, which onCreate looks up in the app state and shows as the only card. show passes a
 * start position instead, and onCreate asks for search results. The users list is handed to the
 * pager adapter, which also receives this activity through setUsersGallery. Replies are appended
 * to that list, and refreshItems is then given the count. setCurrentPage wires a card's buttons,
 * and all of them share the activity's clickLock.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.IntBundleParam;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.FlirtsResponse;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Users' cards in a pager: one user's, or the search results from the one tapped on, loading the
 * next page as the last loaded card shows. A card's buttons open the user's tabs and like.
 */
public class UsersGalleryActivity extends MeetActivity implements ListItemsFactory<User> {

    private static final int PAGE_SIZE = 30;
    /**
     * The -1 default is what onCreate tests for: an intent from show carries no contact id, so get
     * returns -1 and the search path runs.
     */
    private static final LongBundleParam contactId = new LongBundleParam("contactId", -1);
    /**
     * Read twice: once to size the first request and once to jump to that card after it arrives.
     */
    private static final IntBundleParam startPosition = new IntBundleParam("position");

    /**
     * The same list is given to the adapter in onCreate; each reply's users are appended here
     * before refreshItems.
     */
    private final List<User> users = new ArrayList<User>();
    private UserPagerAdapter adapter;
    private ViewPager pager;

    public static void showSingle(Context context, User user) {
        // The intent carries only the id, so the user is put in the app state's contacts for
        // onCreate to find with getContactById.
        MeetApp.getInstance().getAppState().addContact(user);
        Intent intent = new Intent(context, UsersGalleryActivity.class);
        contactId.put(intent, user.getId());
        context.startActivity(intent);
    }

    /**
     * The search results, from the one at the position on.
     */
    public static void show(Context context, int position) {
        Intent intent = new Intent(context, UsersGalleryActivity.class);
        startPosition.put(intent, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_gallery_activity);
        pager = FindView.id(this, R.id.pager);
        adapter = new UserPagerAdapter(getLayoutInflater());
        adapter.setUsers(users);
        adapter.setUsersGallery(this);
        pager.setAdapter(adapter);
        long id = contactId.get(getIntent());
        // An id of 0 or more means showSingle started the screen; that single card needs no
        // request, so the adapter is told there is one item.
        if (id >= 0) {
            users.add(MeetApp.getInstance().getAppState().getContactById(id));
            adapter.refreshItems(1);
        } else {
            // A null handler and offset 0 start the search from its first result; that reply also
            // moves the pager to the start position.
            createMoreItems(null, 0);
        }
    }

    @Override
    protected void onDestroy() {
        adapter.clear();
        super.onDestroy();
    }

    @Override
    public void createMoreItems(ListHandler<User> handler, final int offset) {
        // The first request takes whole pages up to the user tapped on.
        int count = offset == 0 ? (startPosition.get(getIntent()) / PAGE_SIZE + 1) * PAGE_SIZE : PAGE_SIZE;
        disableWaitForNextCommand();
        // With a start position of 45, the first count is (45 / 30 + 1) * 30 = 60, so card 45 is
        // among the results. Position 29 gives 30 and position 30 gives 60, and every later offset
        // asks for one page of 30.
        backend.sendSearchCommand(MeetApp.getInstance().getSessionState().getSearchParams(), null, offset,
                count, new BaseHttpCommandListener(this) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        FlirtsResponse flirts = (FlirtsResponse) response;
                        // Appended, not replaced, since each reply is the page after the users
                        // already held.
                        users.addAll(flirts.getItems());
                        // The server's total count, not the size of the list, goes to the adapter,
                        // so it is told how many results exist in all.
                        adapter.refreshItems(flirts.getTotalCount());
                        if (offset == 0) {
                            // Only after the first reply, and without animation, the pager jumps
                            // to the tapped card; later pages leave the current card where it is.
                            pager.setCurrentItem(startPosition.get(getIntent()), false);
                        }
                    }
                });
    }

    /**
     * Wires the buttons of the card now shown.
     */
    public void setCurrentPage(int position, final User contact, final UserPage page) {
        General.updateNumPhotos(page.getRoot(), contact, page.getPhotosButton());
        // Each tab button opens this card's user on its own tab of the user screen.
        page.getChatButton().setOnClickListener(new TabListener(contact, UserActivity.Tab.CHAT));
        page.getGiveGiftButton().setOnClickListener(new TabListener(contact, UserActivity.Tab.GIVE_GIFT));
        page.getPhotosButton().setOnClickListener(new TabListener(contact, UserActivity.Tab.PHOTOS));
        page.getInfoButton().setOnClickListener(new TabListener(contact, UserActivity.Tab.DETAILS));
        // Like or unlike is chosen from the state before toggleLiked. The local state and the
        // button then flip as soon as the command is sent, without waiting for the reply.
        page.getLikeButton().setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                disableWaitForNextCommand();
                if (contact.isLiked()) {
                    backend.sendUnlikeCommand(contact.getId(), new BaseHttpCommandListener(UsersGalleryActivity.this));
                } else {
                    backend.sendLikeCommand(contact.getId(), new BaseHttpCommandListener(UsersGalleryActivity.this));
                }
                contact.toggleLiked();
                page.updateLikeButton(contact.isLiked());
            }
        });
    }

    /**
     * Opens the user screen at a fixed tab. It is built on the activity's clickLock, like the like
     * button, so every button of a card uses one lock.
     */
    private class TabListener extends ClickLockListener {
        private final User contact;
        private final UserActivity.Tab tab;

        TabListener(User contact, UserActivity.Tab tab) {
            super(clickLock);
            this.contact = contact;
            this.tab = tab;
        }

        @Override
        public void onLockedClick(View view) {
            UserActivity.show(UsersGalleryActivity.this, contact, tab, false);
        }
    }
}
