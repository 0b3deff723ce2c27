/*
 * Application singleton that builds the shared objects once in onCreate and hands them out through
 * static getters, so those getters work only after onCreate has run. It gives the Gender and
 * Wish.Type enums their resource ids, builds the backend from the server domain with a request
 * cache and an image downloader, and then restores the session and cookies from the last run
 * before the managers are created. It counts started screens to report moves to the front and back
 * to the server, and saves the session on the last stop. Small flags and the stored login are kept
 * in SharedPreferences.
 */
package com.talbevan.meet4u;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.gcm.GCMRegistrar;
import com.tapjoy.Tapjoy;
import com.talbevan.android.Notification;
import com.talbevan.android.imagecache.CacheManager;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.Gender;
import com.talbevan.android.meetserver.ImageDownloader;
import com.talbevan.android.meetserver.RequestCacheManager;
import com.talbevan.android.meetserver.SerializableCookie;
import com.talbevan.android.meetserver.models.Wish;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The application: creates and holds the backend, the session, the image cache and the managers
 * that live as long as the app.
 */
public class MeetApp extends Application {

    public static final String LOG_TAG = "MeetApp";
    /**
     * A system property that overrides the server address of the string resource server_domain.
     */
    public static final String SERVER_PROPERTY = "meet.server";
    /**
     * Id of the notification channel created at the end of onCreate.
     */
    public static final String NOTIFICATION_CHANNEL = "meet";

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAPJOY_SDK_KEY = "YOUR_TAPJOY_SDK_KEY";
    /**
     * Name of the file under getFilesDir that holds the session followed by the cookie list.
     */
    private static final String SESSION_FILE = "session";
    private static final String LOGIN_PREFS = "login";
    private static final String LOGIN_KEY = "login";
    private static final String PASSWORD_KEY = "password";
    private static final String FACEBOOK_KEY = "facebook";
    private static final String PUSH_PREFS = "push";
    private static final String INSTALL_SENT_KEY = "installSent";
    private static final String CHAT_MESSAGE_SENT_KEY = "chatMessageEverSent";
    private static final String CHAT_FILES_PREFS = "chatFiles";

    /**
     * Set at the start of onCreate; every static getter reads through it.
     */
    private static MeetApp instance;

    private Backend backend;
    private ImageDownloader imageDownloader;
    private PhotoChooser photoChooser;
    private PhotoUploadManager photoUploadManager;
    private LongPollManager longPollManager;
    private PlayBilling billing;
    private AppodealManager appodealManager;
    private FacebookWrapper facebook;
    private SessionState sessionState;
    private final AppState appState = new AppState();
    /**
     * The resumed MeetActivity, or null between one screen's onPause and the next screen's
     * onResume.
     */
    private MeetActivity currentActivity;
    /**
     * Screens between onStart and onStop; its moves away from 0 and back to 0 mark the app coming
     * to the front and going to the back.
     */
    private int startedActivities;
    /**
     * Screen width times height in pixels, handed to the image downloader.
     */
    private long maxImageSquare;
    private String userAgent;

    public static MeetApp getInstance() {
        return instance;
    }

    public static Backend getBackend() {
        return instance.backend;
    }

    public static ImageDownloader getImageDownloader() {
        return instance.imageDownloader;
    }

    public static CacheManager getCacheManager() {
        return instance.imageDownloader.getCache();
    }

    public static PhotoChooser getPhotoChooser() {
        return instance.photoChooser;
    }

    public static PhotoUploadManager getPhotoUploadManager() {
        return instance.photoUploadManager;
    }

    public static long getMaxImageSquare() {
        return instance.maxImageSquare;
    }

    public static String userAgent() {
        return instance.userAgent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code run during the rest of onCreate can already reach the app
        // through the static getters.
        instance = this;
        // The models live in another package and get the app's string and drawable ids here at
        // start-up; BOTH reuses the woman's avatars.
        Gender.WOMAN.setResIds(R.string.woman, R.drawable.woman_avatar, R.drawable.woman_big_avatar);
        Gender.MAN.setResIds(R.string.man, R.drawable.man_avatar, R.drawable.man_big_avatar);
        Gender.BOTH.setResIds(R.string.both, R.drawable.woman_avatar, R.drawable.woman_big_avatar);
        Wish.Type.EAT.setStringResId(R.string.wish_eat);
        Wish.Type.EAT.setDrawableResId(R.drawable.wish_eat);
        Wish.Type.MUSIC.setStringResId(R.string.wish_music);
        Wish.Type.MUSIC.setDrawableResId(R.drawable.wish_music);
        Wish.Type.MOVIE.setStringResId(R.string.wish_movie);
        Wish.Type.MOVIE.setDrawableResId(R.drawable.wish_movie);
        Wish.Type.DRINK.setStringResId(R.string.wish_drink);
        Wish.Type.DRINK.setDrawableResId(R.drawable.wish_drink);
        Wish.Type.WALK.setStringResId(R.string.wish_walk);
        Wish.Type.WALK.setDrawableResId(R.drawable.wish_walk);

        // When the meet.server system property is set, its address wins; otherwise the
        // server_domain string is used.
        String domain = System.getProperty(SERVER_PROPERTY, getString(R.string.server_domain));
        // The package and version name, followed by the platform's http.agent property, or Android
        // when that property is absent.
        userAgent = BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME + " " + System.getProperty("http.agent", "Android");
        // The host is parsed out of the domain, which must therefore be a full URL with a scheme
        // for getHost to return non-null.
        backend = new Backend(domain, userAgent, Uri.parse(domain).getHost());
        // The versioned commands keep their answers in this folder, which must exist: without it
        // nothing was cached and every list was asked again.
        File requests = new File(getCacheDir(), "requests");
        requests.mkdirs();
        backend.setRequestCacheManager(new RequestCacheManager(requests, "versions"));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Cast before multiplying so the product is computed in long; for example, 1080 by 2400
        // gives 2592000.
        maxImageSquare = (long) metrics.widthPixels * metrics.heightPixels;
        imageDownloader = new ImageDownloader(this, new CacheManager(new File(getCacheDir(), "images"), 64), 4,
                maxImageSquare, R.id.position_tag, R.id.wait_tag);
        imageDownloader.setBackend(backend);

        // Runs after the backend exists, because restoring puts the saved cookies into it.
        restoreSessionState();
        // The camera capture file sits next to the session file in the app's files folder.
        photoChooser = new PhotoChooser(getSessionStateFile("capture.jpg").getPath());
        photoUploadManager = new PhotoUploadManager();
        longPollManager = new LongPollManager();
        billing = new PlayBilling();
        billing.connect(this);
        appodealManager = new AppodealManager();
        facebook = new FacebookWrapper();
        facebook.init(this);
        Tapjoy.connect(this, TAPJOY_SDK_KEY);
        Notification.createNotificationChannel(this, NOTIFICATION_CHANNEL, getString(R.string.app_name), null);
    }

    /**
     * The session and the server's cookies come back from the last run; a missing or unreadable
     * file gives a new, not valid session.
     */
    @SuppressWarnings("unchecked")
    private void restoreSessionState() {
        File file = getSessionStateFile(SESSION_FILE);
        if (file.exists()) {
            // Reads in the order that saveSessionState writes: the session first, then the cookie
            // list.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                sessionState = (SessionState) in.readObject();
                backend.setCookies((List<SerializableCookie>) in.readObject());
                sessionState.setRestored(true);
                return;
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                Log.e(LOG_TAG, "Session not restored", e);
            }
        }
        sessionState = new SessionState();
    }

    public void saveSessionState() {
        // Overwrites the whole file each time; a failure is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getSessionStateFile(SESSION_FILE)))) {
            out.writeObject(sessionState);
            // The cookies are copied into an ArrayList, which is Serializable, before they are
            // written.
            out.writeObject(new ArrayList<SerializableCookie>(backend.getSerializableCookies()));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Session not saved", e);
        }
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public AppState getAppState() {
        return appState;
    }

    public MeetActivity getCurrentActivity() {
        return currentActivity;
    }

    void setCurrentActivity(MeetActivity activity) {
        currentActivity = activity;
    }

    /**
     * The first screen to start tells the server that the app came to the front.
     */
    void activityStarted() {
        // Post-increment tests the old count, so only the move from 0 to 1 sends the resume, and
        // only with a valid session.
        if (startedActivities++ == 0 && sessionState.isSessionValid()) {
            backend.sendAppResumeCommand(EmptyHttpCommandListener.getInstance());
        }
    }

    /**
     * The last screen to stop tells the server that the app went to the back, and the session is
     * kept for the next run.
     */
    void activityStopped() {
        // Pre-decrement: the move from 1 to 0 sends the pause for a valid session and saves the
        // session either way.
        if (--startedActivities == 0) {
            if (sessionState.isSessionValid()) {
                backend.sendAppPauseCommand(EmptyHttpCommandListener.getInstance());
            }
            saveSessionState();
        }
    }

    public LongPollManager getLongPollManager() {
        return longPollManager;
    }

    public PlayBilling getBilling() {
        return billing;
    }

    public AppodealManager getAppodealManager() {
        return appodealManager;
    }

    public FacebookWrapper getFacebook() {
        return facebook;
    }

    public File getSessionStateFile(String name) {
        return new File(getFilesDir(), name);
    }

    public Uri provideUri(File file) {
        // The authority is the package name plus .fileprovider, which must match the FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    public void renewPushToken() {
        GCMRegistrar.register(this, GCM_SENDER_ID);
    }

    private SharedPreferences pushPrefs() {
        return getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Whether this install's push registration reached the server; later ids are sent as updates.
     */
    public boolean isInstallRegistrationSent() {
        // Defaults to false until setInstallRegistrationSent stores true.
        return pushPrefs().getBoolean(INSTALL_SENT_KEY, false);
    }

    public void setInstallRegistrationSent() {
        pushPrefs().edit().putBoolean(INSTALL_SENT_KEY, true).apply();
    }

    // The app keeps no IMEI, uid or partner (the login leaves them out too); null leaves them out.

    public String getImei() {
        return null;
    }

    public String getUid() {
        return null;
    }

    public String getPartner() {
        return null;
    }

    public static String getAppLocale() {
        return instance.getResources().getConfiguration().getLocales().get(0).toString();
    }

    public static String getAppPackage() {
        return instance.getPackageName();
    }

    public static String getBuildId() {
        return BuildConfig.VERSION_NAME;
    }

    private SharedPreferences loginPrefs() {
        return getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores what the next start logs in with: a login and password, or the Facebook flag.
     */
    public void saveLogin(String login, String password, boolean withFacebook) {
        // A null login or password removes that key, as SharedPreferences does for a null string;
        // logout calls this with nulls and false.
        loginPrefs().edit().putString(LOGIN_KEY, login).putString(PASSWORD_KEY, password)
                .putBoolean(FACEBOOK_KEY, withFacebook).apply();
    }

    public boolean loadLoginWithFacebook() {
        return loginPrefs().getBoolean(FACEBOOK_KEY, false);
    }

    public String loadLogin() {
        return loginPrefs().getString(LOGIN_KEY, null);
    }

    public String loadPassword() {
        return loginPrefs().getString(PASSWORD_KEY, null);
    }

    /**
     * Whether a chat message was ever sent from this device; until then the chat warns first.
     */
    public void saveChatMessageEverSent(boolean sent) {
        // Kept in the login preferences file but under its own key, so saveLogin leaves it as it
        // is.
        loginPrefs().edit().putBoolean(CHAT_MESSAGE_SENT_KEY, sent).apply();
    }

    public boolean loadChatMessageEverSent() {
        return loginPrefs().getBoolean(CHAT_MESSAGE_SENT_KEY, false);
    }

    /**
     * Where the chat keeps which private photos the user agreed to open.
     */
    public static SharedPreferences getChatFilesPrefs() {
        return instance.getSharedPreferences(CHAT_FILES_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * "3 days", "1 point" and the like, for a price's units.
     */
    public String formatUnits(String unitsType, int duration) {
        // Any units type other than day is counted in points. Example: day with 3 picks the days
        // plurals for quantity 3 and also puts 3 into the text.
        int plurals = "day".equals(unitsType) ? R.plurals.days : R.plurals.points;
        return getResources().getQuantityString(plurals, duration, duration);
    }

    public String formatElapsed(Date date) {
        // The time is given relative to now with minute resolution, so a date five minutes back
        // reads as a span of minutes rather than seconds.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
