/*
 * Builds the feed list when created: an adapter whose items come from requestMoreItems, which asks
 * the backend for a page at the handler's offset and hands back the server's total and the items.
 * Ads between rows and a bottom banner are switched on only when a session config exists and
 * enables them. The banner controller follows the activity's resume, pause and destroy. A tap
 * looks up the event at that position and hands its link and user to HrefAction.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdView;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.BuzzEvent;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.responses.BuzzResponse;
import com.talbevan.list.LoadingListHandler;

import java.util.ArrayList;

/**
 * The news feed: what the people sought did, newest first, a page at a time, with native ads
 * between the rows where the config turns them on; a row opens what it points at. Opening it
 * reads the unread events.
 */
public class NewsfeedActivity extends MeetActivity implements LoadingListHandler.ListItemsProvider<BuzzEvent>,
        AdapterView.OnItemClickListener {

    /**
     * Number of events asked for in one request; the offset comes from the list handler.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * These two values are given, in this order, to the adapter's ad formula, and only when the
     * config enables feed ads.
     */
    private static final int AD_OFFSET = 2;
    private static final int AD_REPEAT = 10;

    private FlirtBuzzAdapter adapter;
    private AdViewController adViewController;

    public static void show(Context context) {
        context.startActivity(new Intent(context, NewsfeedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsfeed_activity);
        adapter = new FlirtBuzzAdapter(this);
        Config config = MeetApp.getInstance().getSessionState().getConfig();
        if (config != null && config.isNewsfeedAdsEnabled()) {
            adapter.setAdsFormula(AD_OFFSET, AD_REPEAT);
        }
        adapter.create(FindView.id(this, R.id.list_layout), null, new ArrayList<BuzzEvent>());
        adapter.setTimeView(FindView.id(this, R.id.time));
        adapter.setOnItemClickListener(this);
        MeetApp.getInstance().getSessionState().setNumUnreadBuzzEvents(0);
        adViewController = new AdViewController((AdView) FindView.id(this, R.id.ad_view));
        // With no config the banner stays off; otherwise isBannerShown decides from the config's
        // newsfeed banner flag.
        adViewController.init(config != null && isBannerShown(config.isNewsfeedBannerAdsEnabled()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        adViewController.resume();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity's own pause and destroyed before its teardown,
        // the reverse of the order used in onResume.
        adViewController.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adViewController.destroy();
        super.onDestroy();
    }

    @Override
    public void requestMoreItems(final LoadingListHandler<BuzzEvent> handler, int offset) {
        disableWaitForNextCommand();
        backend.sendNewsfeedCommand(MeetApp.getInstance().getSessionState().getSearchParams(), offset, PAGE_SIZE,
                false, new BaseHttpCommandListener(this) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        BuzzResponse buzz = (BuzzResponse) response;
                        // The server's total count goes to the handler together with this page's
                        // items.
                        handler.takeMoreItems(buzz.getTotalCount(), buzz.getItems());
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BuzzEvent event = adapter.getItem(position);
        // HrefAction gets both the link and the event's user, not the link alone.
        HrefAction.action(this, event.getHref(), event.getUser());
    }
}
