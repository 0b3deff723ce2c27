package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.FlirtsResponse;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

import java.util.ArrayList;

/**
 * The home screen: a grid of the people the session's search parameters find, loaded a page at a
 * time as the grid scrolls.
 */
public class FlirtsActivity extends MeetActivity implements ListItemsFactory<User>, AdapterView.OnItemClickListener {

    private static final int PAGE_SIZE = 30;

    UserGridAdapter adapter;

    /**
     * @param clearTop whether screens opened above an earlier home screen close, so that it shows
     */
    public static void show(Context context, boolean clearTop) {
        Intent intent = new Intent(context, FlirtsActivity.class);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flirts_activity);
        adapter = new UserGridAdapter(this);
        adapter.create(this, null, R.string.no_results, new ArrayList<User>());
        adapter.setOnItemClickListener(this);
        // The flirts screen's ads are Appodeal's interstitial; none shows until Appodeal is ready.
        Config config = MeetApp.getInstance().getSessionState().getConfig();
        if (config != null && config.isAppodealAdsEnabled() && config.isFlirtAdsEnabled()) {
            MeetApp.getInstance().getAppodealManager().showInterstitial(this);
        }
    }

    @Override
    public void createMoreItems(final ListHandler<User> handler, int offset) {
        disableWaitForNextCommand();
        backend.sendSearchCommand(MeetApp.getInstance().getSessionState().getSearchParams(), null, offset,
                PAGE_SIZE, new BaseHttpCommandListener(this) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        FlirtsResponse flirts = (FlirtsResponse) response;
                        handler.takeMoreItems(flirts.getTotalCount(), flirts.getItems());
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UsersGalleryActivity.show(this, position);
    }
}
