package com.talbevan.meetserver.stub;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.MeetServerTestBase;
import com.talbevan.meet4u.NewsfeedActivity;
import com.talbevan.meet4u.R;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The news feed shows another user's status change and added photo. The profile area's endpoints
 * are on another branch; here the events are recorded as they will record them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedEventsTest extends MeetServerTestBase {

    @Test
    public void afterAnotherUserChangesStatusAndAddsAPhotoTheFeedShowsBoth() {
        long other = addUser("status@mail.test", "pw", "Status", 0, "1990-01-01");
        addUser("viewer@mail.test", "pw", "Viewer", 1, "1990-01-01");
        synchronized (server) {
            User u = server.users.get(other);
            NewsApi.record(u, NewsApi.CHANGE_STATUS, NewsApi.attr("status", "Out tonight"), "");
            NewsApi.record(u, NewsApi.ADD_PHOTO, "", NewsApi.photoXml(7, server.imageUrl(u, true), server.imageUrl(u, false)));
        }
        logIn("viewer@mail.test", "pw");

        NewsfeedActivity feed = Robolectric.buildActivity(NewsfeedActivity.class).setup().get();
        ListView list = ((LoadingListLayout) feed.findViewById(R.id.list_layout)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 3);
        View photo = list.getAdapter().getView(0, null, list);
        assertEquals(feed.getString(R.string.buzz_photo), ((TextView) photo.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.photo).getVisibility());
        View status = list.getAdapter().getView(1, null, list);
        assertEquals(feed.getString(R.string.buzz_status, "Out tonight"),
                ((TextView) status.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, status.findViewById(R.id.photo).getVisibility());
    }
}
