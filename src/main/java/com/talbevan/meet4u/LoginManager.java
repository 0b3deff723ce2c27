/*
 * Each login route builds a LoginRequest through createRequest, sends it with the activity's
 * backend, and hands the reply to the inner Listener. On success, loggedIn fills and saves the
 * session, builds search parameters from the preferences, stores the credentials when asked,
 * starts background services and requests both price lists before telling the activity. On
 * failure, failed unlocks clicks and then either shows the message or reopens the login screen. A
 * maintenance error goes instead to the base listener's own handling.
 */
package com.talbevan.meet4u;

import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookException;
import com.talbevan.android.meetserver.BussinessError;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.MeetUrl;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.SearchParams;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.requests.LoginRequest;
import com.talbevan.android.meetserver.models.responses.LoginResponse;
import com.talbevan.android.meetserver.models.responses.PaymentResponse;
import com.talbevan.android.meetserver.models.responses.PointsPriceResponse;
import com.talbevan.android.meetserver.Gender;

import org.json.JSONException;

import java.util.Date;
import java.util.Locale;

/**
 * Logs in with a login and password, with Facebook, or by registering, and sets up the session
 * from the server's reply. The flags are those of the login screen it works for; a failed login
 * reopens that screen with autologin off, so that it never logs in again by itself.
 */
public class LoginManager {

    private static final String PRICES_FILE = "prices";
    private static final String POINTS_PRICES_FILE = "pointsPrices";

    private final MeetActivity activity;
    private final boolean rememberPassword;
    private final boolean showDialogOnFail;

    /**
     * The autologin argument is not stored and nothing here reads it.
     */
    public LoginManager(MeetActivity activity, boolean autologin, boolean rememberPassword,
                        boolean showDialogOnFail) {
        this.activity = activity;
        this.rememberPassword = rememberPassword;
        this.showDialogOnFail = showDialogOnFail;
    }

    /**
     * @param password the password as the server keeps it (see LogRegActivity)
     */
    public void login(String login, String password) {
        LoginRequest request = createRequest(false);
        request.setLogin(login);
        request.setPassword(password);
        // The plain login and the digest travel with the listener so that they can be saved once
        // the login succeeds.
        send(request, MeetUrl.LOGIN_URL, login, password, false);
    }

    /**
     * The gender and birthday, when given, fill what the Facebook profile lacks.
     */
    public void facebookLogin(final Gender defaultGender, final Date defaultBirthdate) {
        MeetApp.getInstance().getFacebook().login(activity, new FacebookWrapper.Listener() {
            @Override
            public void onSuccess(String accessToken) {
                LoginRequest request = createRequest(false);
                request.setFacebookAccessToken(accessToken);
                request.setGender(defaultGender);
                request.setBirthday(defaultBirthdate);
                // No login or password exists for Facebook, so the listener carries nulls and only
                // the withFacebook flag marks the route.
                send(request, MeetUrl.LOGIN_FB_URL, null, null, true);
            }

            @Override
            public void onCancel() {
                // A cancel only releases the click lock: no message is shown and no screen is
                // reopened.
                activity.unlockClicks();
            }

            @Override
            public void onError(FacebookException e) {
                failed(e.getMessage());
            }
        });
    }

    public void register(String name, Gender gender, Gender interested, Date birthday,
                         String login, String password) {
        LoginRequest request = createRequest(true);
        request.setName(name);
        request.setGender(gender);
        request.setInterested(interested);
        request.setBirthday(birthday);
        request.setLogin(login);
        request.setPassword(password);
        try {
            // Registration skips send and its toJson step; the JSONException caught here comes
            // from sendRegistrationCommand itself.
            activity.backend.sendRegistrationCommand(request, new Listener(login, password, false));
        } catch (JSONException e) {
            failed(e.getMessage());
        }
    }

    /**
     * A request carrying what the server keeps of the device and the app.
     */
    static LoginRequest createRequest(boolean registration) {
        MeetApp app = MeetApp.getInstance();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        LoginRequest request = new LoginRequest(registration);
        request.setPlatform("android");
        request.setBuildId(BuildConfig.VERSION_NAME);
        request.setBuildCode(BuildConfig.VERSION_CODE);
        request.setUserAgent(MeetApp.userAgent());
        request.setAppPackage(app.getPackageName());
        // The app locale is the first of the app configuration's locales, which can differ from
        // the JVM default sent on the next line.
        request.setAppLocale(app.getResources().getConfiguration().getLocales().get(0).toString());
        request.setLocale(Locale.getDefault().toString());
        request.setOSVersion(Build.VERSION.RELEASE);
        request.setScreenWidth(metrics.widthPixels);
        request.setScreenHeight(metrics.heightPixels);
        request.setAndroidId(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        return request;
    }

    private void send(LoginRequest request, MeetUrl url, String login, String password, boolean withFacebook) {
        try {
            // The request is turned into a JSON string here, and a JSONException from that step is
            // reported through failed like any failed login.
            activity.backend.sendLoginCommand(request.toJson().toString(), url,
                    new Listener(login, password, withFacebook));
        } catch (JSONException e) {
            failed(e.getMessage());
        }
    }

    private void failed(String message) {
        activity.unlockClicks();
        // When showDialogOnFail is false, the login screen reopens with autologin off,
        // rememberPassword kept and the dialog turned on, so a second failure shows a dialog
        // instead of reopening the screen again.
        if (showDialogOnFail) {
            new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        } else {
            LogRegActivity.show(activity, false, rememberPassword, true);
        }
    }

    /**
     * Fills the session from the reply, keeps it for the next start, starts the long poll and
     * loads the price lists; then the screen goes on.
     */
    private void loggedIn(LoginResponse response, String login, String password, boolean withFacebook) {
        MeetApp app = MeetApp.getInstance();
        SessionState state = app.getSessionState();
        state.fillFromLoginResponse(response);
        // The session time is taken in milliseconds at the moment the reply is applied.
        state.setLastSessionTime(System.currentTimeMillis());
        User user = state.getUser();
        Config config = state.getConfig();
        SearchParams searchParams = new SearchParams();
        // The search parameters start from the stored preferences for this user, and the cities
        // version from the server's config then overrides their location version.
        searchParams.loadPreferences(app, user);
        searchParams.setServerLocationVersion(config.getCitiesVersion());
        state.setSearchParams(searchParams);
        // The credentials are saved only when remembering is on; for a Facebook login they are
        // null and the flag records the route.
        if (rememberPassword) {
            app.saveLogin(login, password, withFacebook);
        }
        // The session is saved after it has been filled, so that a later start sees the new
        // values.
        app.saveSessionState();
        state.getOffersManager().prepareTapjoy(user.getId());
        app.getLongPollManager().start();
        app.renewPushToken();
        // The price lists arrive asynchronously, and onLogin runs without waiting for them, so
        // screens may open before the prices are in the session.
        loadPrices(config);
        activity.onLogin();
    }

    private void loadPrices(Config config) {
        final SessionState state = MeetApp.getInstance().getSessionState();
        // Each request is given the config's version and a file name; an error reply is ignored
        // silently and leaves the session's earlier prices as they were.
        MeetApp.getBackend().sendServicesPricesCommand(config.getPaymentsVersion(), PRICES_FILE,
                new EmptyHttpCommandListener() {
                    @Override
                    public void onResponse(HttpCommand command, Response response) {
                        if (!response.isError()) {
                            state.fillFromPaymentResponse((PaymentResponse) response);
                        }
                    }
                });
        MeetApp.getBackend().sendPointsPricesCommand(config.getPointsPriceVersion(), POINTS_PRICES_FILE,
                new EmptyHttpCommandListener() {
                    @Override
                    public void onResponse(HttpCommand command, Response response) {
                        if (!response.isError()) {
                            state.setPointsPrices(((PointsPriceResponse) response).getPrices());
                        }
                    }
                });
    }

    /**
     * Carries the credentials and the route across the asynchronous reply, so that loggedIn can
     * save exactly what was sent.
     */
    private class Listener extends BaseHttpCommandListener {

        private final String login;
        private final String password;
        private final boolean withFacebook;

        Listener(String login, String password, boolean withFacebook) {
            super(LoginManager.this.activity);
            this.login = login;
            this.password = password;
            this.withFacebook = withFacebook;
        }

        @Override
        protected void onSuccessfullResponse(HttpCommand command, Response response) {
            loggedIn((LoginResponse) response, login, password, withFacebook);
        }

        @Override
        protected void onFailResponse(HttpCommand command, Response response) {
            // Only the maintenance code goes to the base handling; any other failure shows the
            // server's message or reopens the login screen through failed.
            if (BussinessError.fromCode(response.getCode()) == BussinessError.UNDER_MAINTENANCE) {
                super.onFailResponse(command, response);
            } else {
                failed(response.getMessage());
            }
        }
    }
}
