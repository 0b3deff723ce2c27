/*
 * Shows a paged grid of gifts and lets the user send one to a contact after a yes/no dialog. Only
 * the contact's id is stored in the fragment arguments. newInstance registers the User in AppState
 * first, and onCreateView looks the contact up again by that id, so the two must run in that
 * order. The grid is created once in onResume, after the view exists. It pulls pages through
 * createMoreItems, and each page is fed back by the backend callback. Sending first checks the
 * point balance, then orders the gift and marks the chat for refresh.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.GiftsResponse;
import com.talbevan.list.GridHandler;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

import java.util.ArrayList;

public class GiveGiftFragment extends Fragment
        implements AdapterView.OnItemClickListener, ListItemsFactory<GiftsResponse.Gift> {

    /**
     * Page size for each gift list request; the grid asks for more starting at its current offset.
     */
    private static final int GIFTS_PER_PAGE = 30;
    private static final LongBundleParam FP_CONTACT_ID =
            new LongBundleParam("contactId");

    private User contact;
    private GridHandler<GiftsResponse.Gift> gridHandler;

    /**
     * An empty Bundle is set here so setArguments(User) always has a bundle to write the contact
     * id into.
     */
    public GiveGiftFragment() {
        Bundle arguments = new Bundle();
        setArguments(arguments);
    }

    @Override
    public void createMoreItems(ListHandler<GiftsResponse.Gift> listHandler, int start) {
        final MeetActivity meetActivity = (MeetActivity)getActivity();
        meetActivity.disableWaitForNextCommand();
        meetActivity.backend.sendGiftListCommand(
                start, GIFTS_PER_PAGE, new BaseHttpCommandListener(meetActivity) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        PagedResponse giftsResponse = (GiftsResponse)response;
                        gridHandler.takeMoreItems(
                                giftsResponse.getTotalCount(),
                                giftsResponse.getItems());
                    }
                });
    }

    public static GiveGiftFragment newInstance(User contact) {
        // The contact is kept in AppState so the fragment can find it by id in onCreateView after
        // being recreated from its arguments.
        MeetApp.getInstance().getAppState().addContact(contact);
        GiveGiftFragment fragment = new GiveGiftFragment();
        fragment.setArguments(contact);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.give_gift_fragment, container, false);

        long contactId = FP_CONTACT_ID.get(getArguments());
        AppState appState = MeetApp.getInstance().getAppState();
        // Resolves the contact that newInstance registered. contact is used later by the dialog
        // and the send callback.
        contact = appState.getContactById(contactId);

        return view;
    }

    @Override
    public void onDestroy() {
        if (gridHandler != null) {
            // Releases the grid's items when the fragment is destroyed.
            gridHandler.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid wraps its adapter with headers, so the item is read from the wrapped adapter.
        // position is passed to the wrapped adapter unchanged.
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)parent.getAdapter();
        final GiftsResponse.Gift gift = (GiftsResponse.Gift)headerAdapter
                .getWrappedAdapter().getItem(position);
        final MeetActivity meetActivity = (MeetActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(meetActivity);
        builder.setIcon(R.drawable.gift_icon);
        builder.setTitle(R.string.send_gift);
        builder.setMessage(
                getResources().getString(R.string.give_gift_question, contact.getName()));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int giftCost = gift.getCostInPoints();
                // When points are short, the money screen opens and the order is skipped.
                if (General.toMoneyIfNotEnoughMoney(meetActivity, giftCost)) {
                    return;
                }
                // Called before sending, as in createMoreItems, to change how the activity waits
                // for the next command.
                meetActivity.disableWaitForNextCommand();
                meetActivity.backend.sendOrderGiftCommand(
                        contact.getId(), gift.getId(), new BaseHttpCommandListener(meetActivity) {
                            @Override
                            protected void onSuccessfullResponse(HttpCommand command,
                                                                 Response response) {
                                // Updates the locally held contact's gift count right away,
                                // without reloading it from the server.
                                contact.incrementGiftsCount();

                                MeetApp meetApp = MeetApp.getInstance();
                                AppState appState = meetApp.getAppState();

                                // Flags the chat to be refreshed later so the sent gift can appear
                                // there.
                                appState.setRefreshChat(true);

                                String message = getResources().getString(
                                        R.string.gift_sent_format, contact.getName());
                                activity.showClientMessagePopup(null, message);
                            }
                        });
            }
        });
        // No listener, so No just dismisses the dialog.
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The grid is created only once per fragment instance. It needs getView(), which is not
        // available before onCreateView.
        if (gridHandler == null) {
            gridHandler = new GiveGiftAdapter(this);
            // Starts with an empty list. R.string.no_results is the text for an empty result.
            gridHandler.create(getView(), null, R.string.no_results, new ArrayList<GiftsResponse.Gift>());
            gridHandler.setOnItemClickListener(this);
        }
    }

    public void setArguments(User contact) {
        Bundle bundle = getArguments();
        // Writes only the id into the existing arguments bundle, so it relies on the constructor
        // having set one.
        FP_CONTACT_ID.put(bundle, contact.getId());
    }
}
