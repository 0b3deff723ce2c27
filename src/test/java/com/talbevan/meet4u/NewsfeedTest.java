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

/** The news feed of what the others did, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest extends MeetServerTestBase {

    @Test
    public void theFeedShowsWhatTheWomenSoughtDidNewestFirstAndARowOpensTheUser() {
        addUser("first@mail.test", "pw", "First", 0, "1990-01-01");
        addUser("second@mail.test", "pw", "Second", 0, "1990-01-01");
        addUser("other.man@mail.test", "pw", "Other man", 1, "1990-01-01");
        addUser("third@mail.test", "pw", "Third", 0, "1990-01-01");
        addUser("reader@mail.test", "pw", "Reader", 1, "1990-01-01");
        logIn("reader@mail.test", "pw");
        MeetApp.getInstance().getSessionState().setNumUnreadBuzzEvents(3);

        NewsfeedActivity feed = Robolectric.buildActivity(NewsfeedActivity.class).setup().get();
        assertEquals(0, MeetApp.getInstance().getSessionState().getNumUnreadBuzzEvents());
        assertEquals(View.GONE, feed.findViewById(R.id.menu_buzz).getVisibility());
        ListView list = ((LoadingListLayout) feed.findViewById(R.id.list_layout)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(name(list.getAdapter().getView(0, null, list)).startsWith("Third,"));
        assertTrue(name(list.getAdapter().getView(1, null, list)).startsWith("Second,"));
        // The third row carries a native ad; none loads, so the row shows alone.
        NativeAdRowView adRow = (NativeAdRowView) list.getAdapter().getView(2, null, list);
        assertTrue(name(adRow.getContent()).startsWith("First,"));
        assertEquals(View.GONE, adRow.findViewById(R.id.ad).getVisibility());
        assertEquals(feed.getString(R.string.buzz_reg), ((TextView) adRow.findViewById(R.id.text)).getText().toString());

        list.performItemClick(null, 1, 1);
        waitForStart(UsersGalleryActivity.class);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
