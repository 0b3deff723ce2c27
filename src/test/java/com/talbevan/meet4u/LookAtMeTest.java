/*
 * Checks look-at-me bidding end to end: a user with 30 points bids through the payments dialog,
 * the balance drops to 20, and after a pause and resume the user heads the rating. It then holds
 * the network so the bids dialog is closed before its answer arrives, and reopens it to check the
 * bid list and the dialog's blurred background bitmap.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.meetserver.stub.ChatStubAccess;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Look-at-me: a bid ranks the user and shows among the user's bids, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LookAtMeTest extends MeetServerTestBase {

    @Test
    public void aBidRanksTheUserAndShowsInMyBids() {
        long me = addUser("bidder@mail.test", "pw", "Bidder", 1, "1990-01-01");
        ChatStubAccess.setPoints(server, me, 30);
        logIn("bidder@mail.test", "pw");
        ActivityController<LookAtMeActivity> controller = Robolectric.buildActivity(LookAtMeActivity.class).setup();
        LookAtMeActivity screen = controller.get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.text)).getText().length() > 0);
        // No one has bid yet, so the rating starts empty.
        assertEquals(0, rating(screen).getTotalCount());

        screen.findViewById(R.id.feature_me).performClick();
        ListView prices = WishesTest.dialog(screen, "payments").findViewById(R.id.list);
        // The first price sits right after the list's header rows.
        prices.getAdapter().getView(prices.getHeaderViewsCount(), null, prices).findViewById(R.id.button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 30 points down to 20: the first price costs 10.
        waitFor(() -> MeetApp.getInstance().getSessionState().getPoints() == 20);

        // Pausing and resuming makes the screen ask for the rating again.
        controller.pause().resume();
        waitFor(() -> rating(screen).getTotalCount() == 1);
        assertEquals(me, rating(screen).getItem(0).getId());

        // Closed before its answer comes, the bids dialog leaves the answer unshown.
        Semaphore gate = new Semaphore(0);
        // Holds every HTTP call on its OkHttp thread until the gate opens; releasing right after
        // acquiring passes the permit on, so every later call also goes through once it is opened.
        MeetApp.getBackend().getHttpClient().interceptors().add(chain -> {
            gate.acquireUninterruptibly();
            gate.release();
            return chain.proceed(chain.request());
        });
        screen.findViewById(R.id.my_bids).performClick();
        WishesTest.dialog(screen, "bids").findViewById(R.id.feature_me).performClick();
        // Opens the gate only after the dialog is closed, so the answer comes to a dialog that is
        // gone.
        gate.release();
        waitForAnswers();
        // Delivers the answer's callback on the main looper while the dialog is closed.
        ShadowLooper.idleMainLooper();

        screen.findViewById(R.id.my_bids).performClick();
        Dialog shown = WishesTest.dialog(screen, "bids");
        ViewGroup bids = shown.findViewById(R.id.bids);
        waitFor(() -> bids.getChildCount() == 4);
        // The fourth child shows the 10-point bid made above.
        assertEquals("10", ((TextView) bids.getChildAt(3).findViewById(R.id.points)).getText().toString());
        // Behind the dialog is a blurred copy of the screen, a bitmap of its own.
        assertFalse(((BitmapDrawable) shown.getWindow().getDecorView().getBackground()).getBitmap().isRecycled());
    }

    private static LookAtMeAdapter rating(LookAtMeActivity screen) {
        ListView list = screen.findViewById(R.id.list);
        return (LookAtMeAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }
}
