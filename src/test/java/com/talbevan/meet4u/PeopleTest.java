package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.content.Intent;

import com.talbevan.android.meetserver.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
