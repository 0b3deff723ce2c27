/*
 * Seeds 35 accounts with gender 0 and two with gender 1, logs in as one of the latter, and drives
 * the home grid's UserGridAdapter directly. The test waits for the first page, loads the next one
 * by drawing the last row, checks that a cell rebound mid-fling gets its cached avatar back once
 * scrolling stops, and opens a user by tapping a cell. Answers arrive on real threads, so every
 * check polls through waitFor.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.appodeal.ads.Appodeal;
import com.talbevan.android.meetserver.Gender;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen's grid of people, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FlirtsTest extends MeetServerTestBase {

    @Test
    public void theGridListsTheOtherUsersAndLoadsTheNextPage() {
        for (int i = 0; i < 35; i++) {
            addUser("w" + i + "@mail.test", "pw", "Woman " + i, 0, "1990-01-01");
        }
        // This second gender-1 account is left out of the total of 35 below, as is the logged-in
        // one.
        addUser("other@mail.test", "pw", "Another man", 1, "1990-01-01");
        addUser("me@mail.test", "pw", "Me", 1, "1990-01-01");
        logIn("me@mail.test", "pw");
        // Appodeal is ready before the first home screen asks it for the interstitial.
        assertTrue(Appodeal.isInitialized(Appodeal.INTERSTITIAL));

        FlirtsActivity flirts = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        ListView grid = flirts.findViewById(R.id.grid);
        // The grid has header views, so its adapter is a HeaderViewListAdapter with the
        // UserGridAdapter inside it.
        UserGridAdapter adapter = (UserGridAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
        waitFor(() -> adapter.getTotalCount() > 0);
        assertEquals(35, adapter.getTotalCount());
        // getCount counts rows, not users: 35 users end up in 12 rows with 2 in the last, that is
        // 11 full rows of three.
        assertEquals(10, adapter.getCount());
        // Row 9 is left out here because drawing it is what loads the next page.
        for (int row = 0; row < 9; row++) {
            for (User user : users(adapter, row, grid)) {
                assertEquals(Gender.WOMAN, user.getGender());
            }
        }

        // Drawing the last row asks for the next page.
        users(adapter, 9, grid);
        waitFor(() -> adapter.getCount() == 12);
        assertEquals(2, users(adapter, 11, grid).size());

        // A cell bound while the grid scrolls shows its user's avatar again once the grid rests,
        // whatever the cell showed meanwhile.
        PeopleTest.layOut(flirts);
        ViewGroup row = (ViewGroup) grid.getChildAt(grid.getHeaderViewsCount());
        UserGridItem bound = (UserGridItem) row.getChildAt(0);
        String avatar = bound.getUser().getAvatarUrl();
        // The idle rebind can only restore the avatar once the cache holds it.
        waitFor(() -> MeetApp.getCacheManager().getDrawable(avatar) != null);
        adapter.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        adapter.getView(0, row, grid);
        // Overwrites the cell's image with its gender's picture, so the assertion below passes
        // only if going idle rebinds the cell.
        bound.getUser().getGender().setAvatar(bound.getAvatarView());
        adapter.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertSame(MeetApp.getCacheManager().getDrawable(avatar), bound.getAvatarView().getDrawable());

        // A tap on a cell opens that user.
        View cell = ((ViewGroup) adapter.getView(0, null, grid)).getChildAt(0);
        cell.performClick();
        waitForStart(UsersGalleryActivity.class);
    }

    /**
     * Binds the row afresh, with no view to reuse, and reads the user of each UserGridItem; for
     * the last row this also triggers the next-page load.
     */
    private static List<User> users(UserGridAdapter adapter, int row, ListView grid) {
        ViewGroup cells = (ViewGroup) adapter.getView(row, null, grid);
        List<User> users = new ArrayList<User>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            users.add(((UserGridItem) cells.getChildAt(i)).getUser());
        }
        return users;
    }
}
