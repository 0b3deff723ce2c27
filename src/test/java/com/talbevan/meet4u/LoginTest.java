/*
 * Drives the start, login and registration screens against the local stub server. Each test seeds
 * accounts or a token on the server, builds LogoActivity, LogRegActivity or FlirtsActivity through
 * Robolectric, and checks which screen gets started next and what the session state and the stored
 * login hold. Started screens exist only as recorded intents, so openLogReg builds the login
 * screen from the intent that LogoActivity started.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.talbevan.android.meetserver.Gender;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starting the app, logging in and registering, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends MeetServerTestBase {

    /** The login screen as the app opens it at a start with no account. */
    private static LogRegActivity openLogReg() {
        Robolectric.buildActivity(LogoActivity.class).setup();
        // Building from the started intent gives the screen the extras LogoActivity put in it.
        return Robolectric.buildActivity(LogRegActivity.class, waitForStart(LogRegActivity.class)).setup().get();
    }

    @Test
    public void startWithNoAccountOpensTheLoginScreen() {
        Robolectric.buildActivity(LogoActivity.class).setup();
        waitForStart(LogRegActivity.class);
    }

    @Test
    public void registeringLandsOnTheHomeGrid() {
        LogRegActivity activity = openLogReg();
        type(activity, R.id.name_edit, "Rita");
        activity.findViewById(R.id.gender_woman).performClick();
        activity.findViewById(R.id.looking_man).performClick();
        // A birthday 25 years back, handed to onDateSet directly so no date picker is involved.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -25);
        activity.onDateSet(birthday.getTime());
        type(activity, R.id.reg_login_edit, "rita@mail.test");
        type(activity, R.id.reg_password_edit, "secret");
        activity.findViewById(R.id.register_btn).performClick();

        waitForStart(FlirtsActivity.class);
        SessionState state = MeetApp.getInstance().getSessionState();
        assertTrue(state.isSessionValid());
        assertEquals("Rita", state.getUser().getName());
        assertEquals(Gender.WOMAN, state.getUser().getGender());
        // Registration stores the login, which a later start uses to log in silently.
        assertEquals("rita@mail.test", MeetApp.getInstance().loadLogin());
    }

    @Test
    public void aLaterStartLogsInSilentlyWithTheStoredCredentials() {
        long id = addUser("sam@mail.test", "pass1", "Sam", 1, "1990-01-02");
        logIn("sam@mail.test", "pass1");
        // Clearing the session keeps the stored credentials, so the next start has to log in again
        // with them rather than reuse a session.
        MeetApp.getInstance().getSessionState().clear();

        Robolectric.buildActivity(LogoActivity.class).setup();
        waitForStart(FlirtsActivity.class);
        assertEquals(id, MeetApp.getInstance().getSessionState().getUser().getId());
    }

    @Test
    public void aStartWithAValidSessionGoesHomeWithoutLoggingIn() {
        addUser("val@mail.test", "pw", "Val", 0, "1993-05-05");
        logIn("val@mail.test", "pw");
        // Kept to show that the next start reuses this session instead of opening a new one.
        String session = MeetApp.getInstance().getSessionState().getSessionId();

        Robolectric.buildActivity(LogoActivity.class).setup();
        waitForStart(FlirtsActivity.class);
        assertEquals(session, MeetApp.getInstance().getSessionState().getSessionId());
    }

    @Test
    public void loginWithLoginAndPasswordOpensTheHomeScreen() {
        long id = addUser("ann@mail.test", "pw", "Ann", 0, "1992-03-04");
        LogRegActivity activity = openLogReg();
        type(activity, R.id.login_edit, "ann@mail.test");
        type(activity, R.id.password_edit, "pw");
        activity.findViewById(R.id.login_btn).performClick();

        waitForStart(FlirtsActivity.class);
        assertEquals(id, MeetApp.getInstance().getSessionState().getUser().getId());
        // The login screen finishes itself once home is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        addUser("bob@mail.test", "right", "Bob", 1, "1985-06-07");
        LogRegActivity activity = openLogReg();
        type(activity, R.id.login_edit, "bob@mail.test");
        type(activity, R.id.password_edit, "wrong");
        activity.findViewById(R.id.login_btn).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a non-empty message is required; its wording comes from the server.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertFalse(message.isEmpty());
        assertFalse(activity.isFinishing());
        assertFalse(MeetApp.getInstance().getSessionState().isSessionValid());
        // No screen was started, so the user stays on the login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookLoginWithACurrentToken() {
        long id = addUser("fb@mail.test", "x", "Fay", 0, "1991-01-01");
        // The server maps this token to the account, and the same token is made the Facebook SDK's
        // current token before the button is pressed.
        server.setFacebookToken("token-fay", id);
        AccessToken.setCurrentAccessToken(new AccessToken("token-fay", "app", "42", null, null, null, null, null, null, null));
        LogRegActivity activity = openLogReg();
        activity.findViewById(R.id.facebook_btn).performClick();

        waitForStart(FlirtsActivity.class);
        assertEquals(id, MeetApp.getInstance().getSessionState().getUser().getId());
        // The app records that this login went through Facebook.
        assertTrue(MeetApp.getInstance().loadLoginWithFacebook());
    }

    @Test
    public void passwordRecoverySendsTheLogin() {
        LogRegActivity activity = openLogReg();
        type(activity, R.id.login_edit, "lost@mail.test");
        activity.findViewById(R.id.restore_btn).performClick();
        // Only the login field is filled; the server records the login it was asked to restore.
        waitFor(() -> "lost@mail.test".equals(server.lastRestoreLogin()));
    }

    @Test
    public void noSessionFromTheServerOpensTheLoginScreen() {
        addUser("kim@mail.test", "pw", "Kim", 1, "1980-02-02");
        logIn("kim@mail.test", "pw");
        // With its sessions gone, the server turns down the home screen's request and the app
        // falls back to the login screen.
        server.dropSessions();

        Robolectric.buildActivity(FlirtsActivity.class).setup();
        waitForStart(LogRegActivity.class);
    }
}
