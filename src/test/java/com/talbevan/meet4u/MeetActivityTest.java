/*
 * Tests MeetActivity's shared behaviour through a logged-in FlirtsActivity: the side menu's points
 * and counters, the drawer, the wait indicator's counting of commands, and how
 * BaseHttpCommandListener turns error answers and network failures into a screen change, a message
 * or a dialog. Error answers are built from JSON by answer and fed to the listener directly, so
 * these tests don't need the server to produce them.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.talbevan.android.meetserver.Response;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The base screen: its side menu, its wait indicator and how it meets the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class MeetActivityTest extends MeetServerTestBase {

    static FlirtsActivity loggedInHome() {
        // A fresh login per call, from System.nanoTime, so several tests can each add their own
        // user to the same server.
        String login = "menu" + System.nanoTime() + "@mail.test";
        addUser(login, "pw", "Menu", 1, "1990-01-01");
        logIn(login, "pw");
        return Robolectric.buildActivity(FlirtsActivity.class).setup().get();
    }

    /**
     * Parses the JSON as a server answer is parsed, so the listener can be fed any status and
     * code.
     */
    private static Response answer(String json) throws Exception {
        Response response = new Response();
        response.fromJson(new JSONObject(json));
        return response;
    }

    @Test
    public void theSideMenuShowsThePointsAndTheCountersAndOpens() {
        FlirtsActivity home = loggedInHome();
        SessionState state = MeetApp.getInstance().getSessionState();
        TextView money = home.findViewById(R.id.money);
        assertEquals(home.getString(R.string.points, state.getPoints()), money.getText().toString());

        state.setPoints(12);
        state.setNumUnreadMessages(150);
        // Changing the session state alone doesn't touch the menu; updateMenuFragment redraws it.
        home.updateMenuFragment();
        assertEquals(home.getString(R.string.points, 12), money.getText().toString());
        TextView messages = home.findViewById(R.id.menu_messages);
        assertEquals(View.VISIBLE, messages.getVisibility());
        // Counts over 99 are shown capped: 150 becomes 99+.
        assertEquals("99+", messages.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.menu_guests).getVisibility());

        home.findViewById(R.id.menu_btn).performClick();
        // The drawer is the grandparent of the content frame.
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.content_frame).getParent().getParent();
        // The drawer slides in as it is drawn, frame by frame.
        for (int frame = 0; frame < 50; frame++) {
            // 50 steps of 20 ms give the drawer's animation a second of looper time, and
            // computeScroll advances it at each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        home.findViewById(R.id.money_btn).performClick();
        waitForStart(MoneyActivity.class);
    }

    @Test
    public void theWaitIndicatorShowsWhileCommandsRunUnlessTurnedOff() {
        FlirtsActivity home = loggedInHome();
        View wait = home.findViewById(R.id.wait);
        waitFor(() -> wait.getVisibility() == View.GONE);
        // Two sends and one answer leave one command outstanding, so the indicator stays; the
        // second answer brings the count to zero and hides it.
        home.beforeSend(null);
        home.beforeSend(null);
        home.afterReceive(null);
        assertEquals(View.VISIBLE, wait.getVisibility());
        home.afterReceive(null);
        assertEquals(View.GONE, wait.getVisibility());

        // This skips the indicator for the next send only; the send after that shows it again.
        home.disableWaitForNextCommand();
        home.beforeSend(null);
        assertEquals(View.GONE, wait.getVisibility());
        home.beforeSend(null);
        assertEquals(View.VISIBLE, wait.getVisibility());
    }

    @Test
    public void failedAnswersLeadToMaintenanceLoginOrTheServersMessage() throws Exception {
        FlirtsActivity home = loggedInHome();
        // An error answer with code 150 sends the user to the maintenance screen.
        new BaseHttpCommandListener(home).onResponse(null, answer("{\"@status\":\"error\",\"code\":150}"));
        waitForStart(MaintenanceActivity.class);

        // Code 2 sends the user back to the login screen.
        new BaseHttpCommandListener(home).onResponse(null, answer("{\"@status\":\"error\",\"code\":2}"));
        waitForStart(LogRegActivity.class);

        new BaseHttpCommandListener(home).onResponse(null, answer("{\"@status\":\"error\",\"code\":401,\"message\":\"List is full\"}"));
        // waitForStart consumed the earlier intents, so null here means this answer started no
        // screen; its message is shown in the window instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(() -> findText(home.getWindow().getDecorView(), "List is full"));
    }

    @Test
    public void aNetworkErrorWithoutAConnectionShowsTheConnectionDialog() {
        FlirtsActivity home = loggedInHome();
        // With no active network, the error is taken as a lost connection.
        shadowOf(home.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        new BaseHttpCommandListener(home).onError(null, -2, "down");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.no_connection), message.getText().toString());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given one exactly.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
