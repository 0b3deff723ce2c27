package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.android.meetserver.models.Wish;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Wishes: one's own with its timer, the wishes around and the pushes switch, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WishesTest extends MeetServerTestBase {

    @Test
    public void aWishIsMadeCountsDownAndIsRemoved() {
        addUser("wisher@mail.test", "pw", "Wisher", 1, "1990-01-01");
        logIn("wisher@mail.test", "pw");
        // The Flirts screen shows the wishes entry in its menu for this user.
        View link = Robolectric.buildActivity(FlirtsActivity.class).setup().get().findViewById(R.id.menu_wishes);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // waitForStart gives back the started intent, and the wishes screen is built from it.
        WishesActivity wishes = Robolectric.buildActivity(WishesActivity.class, waitForStart(WishesActivity.class))
                .setup().get();
        // No wish has been made yet, so the view for one's own wish is hidden.
        assertEquals(View.GONE, wishes.findViewById(R.id.wish).getVisibility());

        ((ViewGroup) wishes.findViewById(R.id.wish_types)).getChildAt(Wish.Type.MOVIE.ordinal()).performClick();
        // Confirming in the create dialog makes the wish, and the own-wish view takes the place of
        // the types row.
        dialog(wishes, "wishCreate").findViewById(R.id.yes_btn).performClick();
        assertEquals(View.VISIBLE, wishes.findViewById(R.id.wish).getVisibility());
        assertEquals(View.GONE, wishes.findViewById(R.id.wish_types).getVisibility());
        String left = ((TextView) wishes.findViewById(R.id.wish_timer)).getText().toString();
        // A new wish shows a timer of 23 or 24 hours with minutes and seconds, such as 23:59:58.
        assertTrue(left, left.matches("2[34]:[0-5]\\d:[0-5]\\d"));

        wishes.findViewById(R.id.remove_wish).performClick();
        dialog(wishes, "wishRemove").findViewById(R.id.yes_btn).performClick();
        // After removal the session holds no wish and the type choices show again.
        assertNull(MeetApp.getInstance().getSessionState().getWish());
        assertEquals(View.VISIBLE, wishes.findViewById(R.id.wish_types).getVisibility());
    }

    @Test
    public void anotherUserSeesTheWishAroundJoinsItAndLandsInTheChatWithTheOwner() {
        long owner = addUser("owner@mail.test", "pw", "Owner", 0, "1990-01-01");
        addUser("joiner@mail.test", "pw", "Joiner", 1, "1990-01-01");
        logIn("owner@mail.test", "pw");
        WishesActivity wishes = Robolectric.buildActivity(WishesActivity.class).setup().get();
        ((ViewGroup) wishes.findViewById(R.id.wish_types)).getChildAt(Wish.Type.WALK.ordinal()).performClick();
        dialog(wishes, "wishCreate").findViewById(R.id.yes_btn).performClick();
        // The wish is made on the server before the other user logs in.
        waitFor(() -> MeetApp.getInstance().getSessionState().getWish() != null);

        logIn("joiner@mail.test", "pw");
        WishesActivity around = Robolectric.buildActivity(WishesActivity.class).setup().get();
        ListView list = around.findViewById(R.id.list);
        // The joiner's list shows the one wish around, and the session counts it too.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, MeetApp.getInstance().getSessionState().getNumWishesAround());
        Wish wish = (Wish) list.getAdapter().getItem(0);
        assertEquals(owner, wish.getOwner().getId());
        assertEquals(Wish.Type.WALK, wish.getType());

        // Tapping the first item opens the join dialog.
        list.performItemClick(null, 0, 0);
        dialog(around, "wishJoin").findViewById(R.id.yes_btn).performClick();
        Intent chat = waitForStart(UserActivity.class);
        // Joining adds the owner to the app's contacts.
        assertNotNull(MeetApp.getInstance().getAppState().getContactById(owner));
        UserActivity user = Robolectric.buildActivity(UserActivity.class, chat).setup().get();
        ViewGroup tabs = user.findViewById(R.id.tabs);
        // The user screen opened from the intent starts on its chat tab.
        assertTrue(tabs.getChildAt(UserActivity.Tab.CHAT.ordinal()).isSelected());

        // The owner's wish comes back with the next login.
        logIn("owner@mail.test", "pw");
        assertEquals(Wish.Type.WALK, MeetApp.getInstance().getSessionState().getWish().getType());
    }

    @Test
    public void thePushesOfNewWishesAroundSwitchOffAndOn() {
        addUser("pushes@mail.test", "pw", "Pushes", 0, "1990-01-01");
        logIn("pushes@mail.test", "pw");
        CheckBox pushes = Robolectric.buildActivity(WishesActivity.class).setup().get().findViewById(R.id.wish_pushes);
        // A new user has the pushes switched on.
        assertTrue(pushes.isChecked());
        pushes.performClick();
        // One click switches them off, and the session follows.
        waitFor(() -> !MeetApp.getInstance().getSessionState().isNewWishAroundPushesEnabled());

        // The switch stays off at the next login.
        logIn("pushes@mail.test", "pw");
        CheckBox again = Robolectric.buildActivity(WishesActivity.class).setup().get().findViewById(R.id.wish_pushes);
        // The setting comes back from the server at the next login, still off.
        assertFalse(again.isChecked());
        again.performClick();
        waitFor(() -> MeetApp.getInstance().getSessionState().isNewWishAroundPushesEnabled());
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        // Runs queued main-thread work first, so the dialog fragment a click just asked for has
        // been added before the lookup.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
