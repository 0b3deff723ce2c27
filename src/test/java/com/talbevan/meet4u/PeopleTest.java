package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.talbevan.android.meetserver.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A user's cards and tabs, photos, comments, favourites and gifts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends MeetServerTestBase {

    @Test
    public void theUserScreenLoadsTheProfileAndOpensOnItsTab() throws Exception {
        long anna = addUser("anna@mail.test", "pw", "Anna", 0, "1990-01-01");
        addUser("bob@mail.test", "pw", "Bob", 1, "1990-01-01");
        logIn("bob@mail.test", "pw");

        User user = user(anna);
        UserActivity screen = userScreen(user, UserActivity.Tab.CHAT);
        waitFor(() -> "Anna".equals(user.getName()));
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("CHAT") instanceof ChatFragment);
    }

    @Test
    public void aCardFromTheHomeGridPagesToTheNextOneAndLikesAndUnlikes() throws Exception {
        addUser("cara@mail.test", "pw", "Cara", 0, "1991-01-01");
        addUser("dana@mail.test", "pw", "Dana", 0, "1992-01-01");
        addUser("carl@mail.test", "pw", "Carl", 1, "1990-01-01");
        logIn("carl@mail.test", "pw");
        FlirtsActivity flirts = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        ListView grid = flirts.findViewById(R.id.grid);
        UserGridAdapter gridAdapter = (UserGridAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
        waitFor(() -> gridAdapter.getTotalCount() > 1);
        User second = gridAdapter.getItem(1);
        ((ViewGroup) gridAdapter.getView(0, null, grid)).getChildAt(0).performClick();

        UsersGalleryActivity gallery = Robolectric.buildActivity(UsersGalleryActivity.class,
                waitForStart(UsersGalleryActivity.class)).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == gridAdapter.getTotalCount());
        pager.setCurrentItem(1, false);
        layOut(gallery);
        Button like = currentCard(pager).findViewById(R.id.like_btn);
        like.performClick();
        assertEquals("Unlike", like.getText().toString());
        assertTrue(loadedProfile(second.getId()).isLiked());
        like.performClick();
        assertEquals("Like", like.getText().toString());
        assertFalse(loadedProfile(second.getId()).isLiked());

        currentCard(pager).findViewById(R.id.info_btn).performClick();
        assertEquals(second.getId(), MeetApp.getInstance().getAppState()
                .getContactById(waitForStart(UserActivity.class).getLongExtra("contactId", 0)).getId());
    }

    /** The user's profile as the user's screen loads it. */
    static User loadedProfile(long id) throws Exception {
        User user = user(id);
        userScreen(user, UserActivity.Tab.CHAT);
        waitFor(() -> user.getName() != null && !user.getName().isEmpty());
        return user;
    }

    static void layOut(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The pager's page in view. */
    static View currentCard(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page in view");
    }

    /** A user known only by id, as a link names one. */
    static User user(long id) throws Exception {
        User user = new User();
        user.fromJson(new JSONObject("{\"@userId\":" + id + "}"));
        return user;
    }

    static UserActivity userScreen(User user, UserActivity.Tab tab) {
        UserActivity.show(Robolectric.buildActivity(FlirtsActivity.class).setup().get(), user, tab, false);
        Intent intent = waitForStart(UserActivity.class);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }
}
