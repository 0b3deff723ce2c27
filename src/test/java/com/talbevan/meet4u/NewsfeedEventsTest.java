/*
 * Checks, through a Robolectric-built news feed screen, that what one user does through the
 * backend reaches another user's feed as rows with their own text and photo visibility. Both
 * accounts are added, the first acts, then the second logs in before the screen is built, so the
 * feed loads for the viewer.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.list.LoadingListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The news feed shows another user's status change and added photo. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedEventsTest extends MeetServerTestBase {

    @Test
    public void afterAnotherUserChangesStatusAndAddsAPhotoTheFeedShowsBoth() throws Exception {
        addUser("status@mail.test", "pw", "Status", 0, "1990-01-01");
        addUser("viewer@mail.test", "pw", "Viewer", 1, "1990-01-01");
        logIn("status@mail.test", "pw");
        // The status is set before the photo is uploaded, so the photo event is the newer one and
        // takes row 0 while the status takes row 1.
        call(l -> MeetApp.getBackend().sendEditProfileCommand(null, null, null, "Out tonight", null, l));
        ProfileTest.uploadThroughBackend(ProfileTest.png(0x3399ff));
        logIn("viewer@mail.test", "pw");

        NewsfeedActivity feed = Robolectric.buildActivity(NewsfeedActivity.class).setup().get();
        ListView list = ((LoadingListLayout) feed.findViewById(R.id.list_layout)).getListView();
        // Three rows are awaited, but only the photo row and the status row are checked below.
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
