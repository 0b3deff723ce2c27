/*
 * Pages the featured users from the server, 30 at a time, through the adapter. Each page's reply
 * also refreshes the first place's points, the user's bid sum and the info text. The feature-me
 * and my-bids buttons share the host activity's click lock. A bid ordered elsewhere sets a shared
 * refresh flag through refresh, onResume swaps in a new fragment while that flag is set, and
 * onCreateView clears it.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.LookAtMeResponse;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

import java.util.ArrayList;

/**
 * The featured users, ranked by their bids, with the rules, the first place's points and one's
 * own bids; "feature me" bids through PaymentsDialog, "my bids" lists them in BidsDialog.
 */
public class LookAtMeFragment extends Fragment implements ListItemsFactory<User>, AdapterView.OnItemClickListener {

    private static final int PAGE_SIZE = 30;

    private LookAtMeAdapter adapter;
    private TextView textView;
    private int firstPlacePoints;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.look_at_me_fragment, container, false);
        // The host must be a MeetActivity, for its click lock here and for its backend when pages
        // load.
        MeetActivity activity = (MeetActivity) getActivity();
        textView = FindView.id(view, R.id.text);
        FindView.id(view, R.id.feature_me).setOnClickListener(new ClickLockListener(activity.clickLock) {
            @Override
            public void onLockedClick(View v) {
                PaymentsDialog.show(getActivity(), PaymentService.LOOK_AT_ME);
            }
        });
        FindView.id(view, R.id.my_bids).setOnClickListener(new ClickLockListener(activity.clickLock) {
            @Override
            public void onLockedClick(View v) {
                BidsDialog.show(getActivity());
            }
        });
        adapter = new LookAtMeAdapter(this, MeetApp.getInstance().getSessionState().getUser(), false);
        adapter.create(view, null, R.string.no_results, new ArrayList<User>());
        adapter.setOnItemClickListener(this);
        // Clearing the flag here keeps the replacement fragment from replacing itself again on its
        // own onResume.
        MeetApp.getInstance().getAppState().setRefreshLookAtMe(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MeetApp.getInstance().getAppState().isRefreshLookAtMe()) {
            // A new fragment loads the rating again; the old list keeps its footers.
            getParentFragmentManager().beginTransaction().replace(getId(), new LookAtMeFragment()).commit();
        }
    }

    @Override
    public void createMoreItems(final ListHandler<User> handler, int offset) {
        MeetActivity activity = (MeetActivity) getActivity();
        activity.disableWaitForNextCommand();
        // The offset goes to the server as given, a count of items already loaded rather than a
        // page number.
        activity.backend.sendLookAtMeListCommand(offset, PAGE_SIZE, new BaseHttpCommandListener(activity) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                LookAtMeResponse lookAtMe = (LookAtMeResponse) response;
                // Every page overwrites these values, so the text shows the figures from the
                // latest reply.
                firstPlacePoints = lookAtMe.getFirstPlacePoints();
                MeetApp.getInstance().getAppState().setLookAtMeTopRating(firstPlacePoints);
                MeetApp.getInstance().getSessionState().getUser().setLookAtMeSumBid(lookAtMe.getMyBidsSum());
                showText();
                // The text is updated before the page's items are handed to the list.
                handler.takeMoreItems(lookAtMe.getTotalCount(), lookAtMe.getItems());
            }
        });
    }

    private void showText() {
        String rules = MeetApp.getInstance().getSessionState().getLookAtMeRules();
        // Null rules add nothing; otherwise the rules are followed by one space, and the two
        // format arguments are then filled, for example 120 first-place points and 40 of one's own
        // bids.
        textView.setText((rules == null ? "" : rules + " ") + getString(R.string.look_at_me_info, firstPlacePoints,
                MeetApp.getInstance().getSessionState().getUser().getLookAtMeSumBid()));
    }

    /**
     * Called by PaymentsDialog as it orders a bid for the user: the user's bids show at once; the
     * rating, which the order changes, loads again when the screen comes back.
     */
    public void refresh(User user) {
        // Only the text updates now, from the user's bid sum as it stands; the list waits for the
        // refresh flag.
        showText();
        MeetApp.getInstance().getAppState().setRefreshLookAtMe(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up by its grid position in the adapter.
        General.toContactProfile(getActivity(), adapter.getItem(position));
    }
}
