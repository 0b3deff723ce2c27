/*
 * Lists chat contacts page by page. The handler asks for items through createMoreItems with an
 * item offset, which becomes a 1-based page number for the server, and takeMoreItems adds the
 * page. Rows are built in ContactsAdapter, whose delete button clears the conversation on the
 * server and removes the row only on success. Coming back to the activity empties the list and
 * loads it again from the start.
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

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.ChatContactsResponse;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

/**
 * The list of chats: each contact with the count of unread messages and the date of the last one.
 * A tap opens the chat; the delete button deletes the conversation.
 */
public class ChatsListActivity extends MeetActivity implements ListItemsFactory<User>, AdapterView.OnItemClickListener {

    /**
     * Also the divisor that turns an item offset into a page number.
     */
    private static final int PAGE_SIZE = 20;

    private ContactsAdapter adapter;

    public static void show(Context context) {
        context.startActivity(new Intent(context, ChatsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats_list_activity);
        adapter = new ContactsAdapter(this);
        adapter.create(this, null, R.string.no_chats);
        adapter.setOnItemClickListener(this);
    }

    /**
     * Back from a chat, the list loads again: its counts and order may have changed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        adapter.clearItems();
        adapter.reset();
        // After the clear and reset, the first page is requested directly from offset 0.
        createMoreItems(adapter, 0);
    }

    @Override
    public void createMoreItems(final ListHandler<User> handler, int offset) {
        disableWaitForNextCommand();
        // Offsets become 1-based pages: 0 gives page 1 and 20 gives page 2; an offset that is not
        // a multiple rounds down, so 25 gives page 2.
        backend.sendChatsCommand(offset / PAGE_SIZE + 1, PAGE_SIZE, new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                ChatContactsResponse contacts = (ChatContactsResponse) response;
                handler.takeMoreItems(contacts.getTotalCount(), contacts.getItems());
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserActivity.show(this, adapter.getItem(position), UserActivity.Tab.CHAT, false);
    }

    private void delete(final User contact) {
        backend.sendChatClearCommand(contact.getId(), new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                // The row is removed only after the server has cleared the chat.
                adapter.remove(contact);
            }
        });
    }

    private class ContactsAdapter extends ListHandler<User> {

        ContactsAdapter(ListItemsFactory<User> factory) {
            super(factory);
        }

        void remove(User contact) {
            // Receives the very object getView took from the list, so indexOf finds it as long as
            // the list has not been rebuilt meanwhile.
            removeItem(items.indexOf(contact));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final User contact = getItem(position);
            // Rows are reused, so every field below is set on each call, and the delete listener
            // is replaced with one for this row's contact.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.chat_contact_item, parent, false);
            contact.getGender().setAvatar((ImageView) FindView.id(row, R.id.avatar));
            General.tryDownloadImage(FindView.id(row, R.id.avatar), contact.getAvatarUrl(), true);
            ((TextView) FindView.id(row, R.id.name)).setText(contact.getName());
            setLimitedNumberText(FindView.id(row, R.id.new_messages), contact.getNewMessages());
            ((TextView) FindView.id(row, R.id.date)).setText(contact.getLastMessageDate() == null ? ""
                    : MeetApp.getInstance().formatElapsed(contact.getLastMessageDate()));
            FindView.id(row, R.id.delete_btn).setOnClickListener(new ClickLockListener(clickLock) {
                @Override
                public void onLockedClick(View view) {
                    delete(contact);
                }
            });
            return row;
        }
    }
}
