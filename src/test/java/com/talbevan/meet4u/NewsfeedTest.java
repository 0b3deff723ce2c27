/*
 * Checks the news feed screen against the server. It covers whose events a reader gets, the unread
 * count that opening the feed clears, newest-first order, paging by 20, the native ad slot on the
 * third row, and that tapping a row opens the user gallery. The events come from registering users
 * before the reader logs in.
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

/** The news feed of what the others did, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest extends MeetServerTestBase {

    @Test
    public void theFeedShowsWhatTheWomenSoughtDidNewestFirstPagedAndARowOpensTheUser() {
        addUser("reader@mail.test", "pw", "Reader", 1, "1990-01-01");
        addUser("other.man@mail.test", "pw", "Other man", 1, "1990-01-01");
        // Twenty-two users are added with 0 in that argument; the reader and the other user added
        // with 1 add nothing to the reader's feed, so the unread count is exactly 22.
        for (int i = 0; i < 22; i++) {
            addUser("w" + i + "@mail.test", "pw", "W" + i, 0, "1990-01-01");
        }
        logIn("reader@mail.test", "pw");
        assertEquals(22, MeetApp.getInstance().getSessionState().getNumUnreadBuzzEvents());

        NewsfeedActivity feed = Robolectric.buildActivity(NewsfeedActivity.class).setup().get();
        // Opening the feed marks the events read at once, which also hides the menu_buzz view.
        assertEquals(0, MeetApp.getInstance().getSessionState().getNumUnreadBuzzEvents());
        assertEquals(View.GONE, feed.findViewById(R.id.menu_buzz).getVisibility());
        ListView list = ((LoadingListLayout) feed.findViewById(R.id.list_layout)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 20);
        // W21 registered last, so it heads the first page of 20, which runs from W21 down to W2.
        assertTrue(name(list.getAdapter().getView(0, null, list)).startsWith("W21,"));
        assertTrue(name(list.getAdapter().getView(1, null, list)).startsWith("W20,"));
        // The third row carries a native ad; none loads, so the row shows alone.
        NativeAdRowView adRow = (NativeAdRowView) list.getAdapter().getView(2, null, list);
        assertTrue(name(adRow.getContent()).startsWith("W19,"));
        assertEquals(View.GONE, adRow.findViewById(R.id.ad).getVisibility());
        assertEquals(feed.getString(R.string.buzz_reg), ((TextView) adRow.findViewById(R.id.text)).getText().toString());

        // Drawing the last row asks for the next page.
        list.getAdapter().getView(19, null, list);
        waitFor(() -> list.getAdapter().getCount() == 22);
        // The second page holds the two oldest, W1 and W0, so index 21 is W0.
        assertTrue(name(list.getAdapter().getView(21, null, list)).startsWith("W0,"));

        list.performItemClick(null, 1, 1);
        waitForStart(UsersGalleryActivity.class);

        // The server counts them read too.
        logIn("reader@mail.test", "pw");
        assertEquals(0, MeetApp.getInstance().getSessionState().getNumUnreadBuzzEvents());
    }

    /**
     * Reads the name text of a feed row; the rows checked here start with the user's name followed
     * by a comma.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
