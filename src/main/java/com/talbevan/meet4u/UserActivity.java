/*
 * show puts the user among the app state's contacts and passes only its id and the start tab.
 * onCreate looks the user up again, builds one button per Tab in enum order, and shows the start
 * tab on a first start. Switching tabs hides every other tab's fragment and shows or creates the
 * chosen one, so a fragment made once stays alive while hidden. Messages and read receipts reach
 * the chat fragment only while it is visible and belongs to this user. Otherwise a message from
 * this user flags the chat for refresh if the chat tab exists, and then goes to the base handling.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.LongPollEvent;
import com.talbevan.android.meetserver.models.User;

/**
 * Another user's screen: a row of tabs over the tab's fragment, each fragment added with its tab's
 * name as tag. The user's extended profile is loaded once and handed to the tabs that show it.
 */
public class UserActivity extends MeetActivity {

    public enum Tab {
        DETAILS(R.string.tab_details), PHOTOS(R.string.tab_photos), GIVE_GIFT(R.string.tab_give_gift),
        CHAT(R.string.tab_chat);

        /**
         * String resource shown on the tab's button.
         */
        private final int titleId;

        Tab(@StringRes int titleId) {
            this.titleId = titleId;
        }
    }

    private static final LongBundleParam contactId = new LongBundleParam("contactId");
    /**
     * Read only on a first start, when no tab fragments exist yet.
     */
    private static final SerializableBundleParam<Tab> startTab = new SerializableBundleParam<Tab>("tab");

    private User contact;

    /**
     * @param unused not read; every caller passes false
     */
    public static void show(Context context, User user, Tab tab, boolean unused) {
        MeetApp.getInstance().getAppState().addContact(user);
        Intent intent = new Intent(context, UserActivity.class);
        contactId.put(intent, user.getId());
        startTab.put(intent, tab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup finds the contact only if show, or other code, added it to the app state
        // beforehand.
        contact = MeetApp.getInstance().getAppState().getContactById(contactId.get(getIntent()));
        setContentView(R.layout.user_activity);
        final TextView name = FindView.id(this, R.id.name);
        name.setText(contact.getName());
        ViewGroup tabs = FindView.id(this, R.id.tabs);
        // The buttons follow Tab.values() order, which showTab relies on when it marks the button
        // at the tab's ordinal as selected.
        for (final Tab tab : Tab.values()) {
            Button button = new Button(this);
            button.setText(tab.titleId);
            button.setOnClickListener(v -> showTab(tab));
            tabs.addView(button);
        }
        // After recreation the fragment manager brings back the tab fragments, so the start tab is
        // not shown again.
        if (savedInstanceState == null) {
            showTab(startTab.get(getIntent()));
        }
        disableWaitForNextCommand();
        // The callback reads contact rather than the response. It then shows the aged name and
        // updates each tab fragment already made that implements ContactUpdatable; tabs made later
        // get the contact when they are created.
        backend.sendExtendedProfileCommand(contact, UserDetailsFragment.NUM_LAST_GIFTS, new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                name.setText(contact.getAgedName());
                for (Tab tab : Tab.values()) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tab.name());
                    if (fragment instanceof ContactUpdatable) {
                        ((ContactUpdatable) fragment).updateContact(contact);
                    }
                }
            }
        });
    }

    /**
     * The chat tab, while it shows this user's chat; else null.
     */
    private ChatFragment openChat(long userId) {
        Fragment chat = getSupportFragmentManager().findFragmentByTag(Tab.CHAT.name());
        // A hidden chat, or a chat with another user, gives null. For example, a message from user
        // 5 while viewing user 9's chat goes to the base handling.
        return chat != null && chat.isVisible() && userId == contact.getId() ? (ChatFragment) chat : null;
    }

    @Override
    public void onNewMessage(LongPollEvent event) {
        ChatFragment chat = openChat(event.getMessageFromId());
        if (chat != null) {
            chat.showReceived(event.getMessage());
        } else {
            // This user's chat tab, made but hidden, loads again when it shows.
            if (event.getMessageFromId() == contact.getId()
                    && getSupportFragmentManager().findFragmentByTag(Tab.CHAT.name()) != null) {
                MeetApp.getInstance().getAppState().setRefreshChat(true);
            }
            // Only messages the visible chat already showed skip the base handling; every other
            // message reaches it.
            super.onNewMessage(event);
        }
    }

    @Override
    public void onContactReadChat(long contactId) {
        // Read receipts for another user, or for a hidden or missing chat, are dropped.
        ChatFragment chat = openChat(contactId);
        if (chat != null) {
            chat.contactRead();
        }
    }

    private Fragment createFragment(Tab tab) {
        switch (tab) {
            case DETAILS:
                return UserDetailsFragment.newInstance(contact);
            case PHOTOS:
                return PhotoGalleryFragment.newInstance(contact);
            case GIVE_GIFT:
                return GiveGiftFragment.newInstance(contact);
            case CHAT:
                return ChatFragment.newInstance(contact);
        }
        // Reached only for a tab without a case; showTab then adds no fragment.
        return null;
    }

    /**
     * Shows the tab's fragment, made the first time, and hides the others.
     */
    public void showTab(Tab tab) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Hiding the other fragments happens in the same transaction that shows or adds the chosen
        // one.
        for (Tab other : Tab.values()) {
            Fragment fragment = manager.findFragmentByTag(other.name());
            if (fragment != null && other != tab) {
                transaction.hide(fragment);
            }
        }
        Fragment fragment = manager.findFragmentByTag(tab.name());
        if (fragment != null) {
            transaction.show(fragment);
        } else if ((fragment = createFragment(tab)) != null) {
            transaction.add(R.id.tab_content, fragment, tab.name());
        }
        // commitNow puts the fragments in place before this method returns, so the tag lookups of
        // the next call see them.
        transaction.commitNow();
        ViewGroup tabs = FindView.id(this, R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Index matches ordinal because onCreate added one button per Tab in enum order. For
            // example, PHOTOS, ordinal 1, selects the second button.
            tabs.getChildAt(i).setSelected(i == tab.ordinal());
        }
    }
}
