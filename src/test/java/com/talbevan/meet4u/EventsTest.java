/*
 * Exercises events that reach the app outside the user's own requests: pushes run through the GCM
 * service, actions of another logged-in device that arrive while the app runs, popups and banners,
 * the install referrer receiver, and server states such as maintenance and a thrown-out user.
 * recordRequests logs the path and form of each later request through an interceptor on the
 * backend's HTTP client. otherDevice logs a second Backend in so a test can act as another user,
 * and annThereAndBobHere combines this with a local login, keeping both ids in fields. Since
 * events arrive asynchronously, tests poll views, notifications, started activities and popup
 * windows with waitFor.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gcm.GCMBaseIntentService;
import com.squareup.okhttp.Request;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.Hash;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.MeetUrl;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Message;
import com.talbevan.android.meetserver.models.PopupDialogMessage;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;
import com.talbevan.android.meetserver.models.requests.LoginRequest;
import com.talbevan.dating.meet4u.GCMIntentService;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meetserver.stub.ChatStubAccess;
import com.talbevan.widget.MessagePopup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The live events of the long poll, the pushes, the install referrer and the ads. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends MeetServerTestBase {

    /** Keeps the path and the form of each request the app sends from now on. */
    private static List<String> recordRequests() {
        // Copy-on-write, because the interceptor runs on the HTTP client's threads while the test
        // reads the list.
        List<String> sent = new CopyOnWriteArrayList<>();
        // The interceptor is added to the backend's client, so it sees every later call, including
        // those the app makes by itself.
        MeetApp.getBackend().getHttpClient().interceptors().add(chain -> {
            Request request = chain.request();
            Buffer body = new Buffer();
            // A request without a body is logged with nothing after the question mark.
            if (request.body() != null) {
                // The body is copied into a buffer for logging, and the request itself proceeds
                // unchanged.
                request.body().writeTo(body);
            }
            // For example, the entry "/app/rest/misc/onDialogConfirm?id=noPoints" is the path,
            // then "?", then the form body.
            sent.add(request.url().getPath() + "?" + body.readUtf8());
            return chain.proceed(request);
        });
        return sent;
    }

    /** Hands the intent that the app last sent to its GCM service to that service. */
    private static void runPushService() {
        // The oldest queued service start is taken and must target the GCM service. Its
        // onHandleIntent then runs directly on the test thread.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void thePushRegistrationIsSentAsAnInstallOnceThenAsUpdates() {
        MeetActivityTest.loggedInHome();
        List<String> sent = recordRequests();
        // The first run handles the registration intent queued earlier. Renewing the token queues
        // another one, which the second run handles.
        runPushService();
        MeetApp.getInstance().renewPushToken();
        runPushService();
        // Exactly two pushid requests are awaited; the first must be an install and the second an
        // update. Each assert message is the logged request.
        waitFor(() -> sent.stream().filter(s -> s.contains("/pushid/")).count() == 2);
        List<String> push = sent.stream().filter(s -> s.contains("/pushid/")).toList();
        assertTrue(push.get(0), push.get(0).startsWith("/app/rest/pushid/installAndroid?"));
        assertTrue(push.get(1), push.get(1).startsWith("/app/rest/pushid/updateAndroid?"));
    }

    @Test
    public void aPopupDialogShowsAndItsYesConfirmsAndOpensItsLink() throws Exception {
        FlirtsActivity home = MeetActivityTest.loggedInHome();
        List<String> sent = recordRequests();
        // After the queued push intent runs, the home screen is expected to add the
        // popupMessageDialog.
        runPushService();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("popupMessageDialog") != null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("popupMessageDialog");
        // The fragment can be present before its dialog exists, so the wait is for the dialog
        // itself to be showing.
        waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.yes_btn).performClick();
        waitForStart(MoneyActivity.class);
        // Yes both opens the money screen and reports the confirmation, with the form id=noPoints.
        waitFor(() -> sent.contains("/app/rest/misc/onDialogConfirm?id=noPoints"));

        // Each ad of an offer wall opens its own link.
        PopupDialogMessage wall = new PopupDialogMessage();
        // The wall's ads are a JSON array under ads.ad, each with its own @url, while @href
        // belongs to the wall itself.
        wall.fromJson(new JSONObject("{\"@skin\":\"offerWallAds\",\"@href\":\"https://wall.test/\",\"ads\":{\"ad\":"
                + "[{\"@url\":\"https://one.test/\"},{\"@url\":\"https://two.test/\"}]}}"));
        home.showPopupDialog(wall);
        ShadowLooper.idleMainLooper();
        DialogFragment ads = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("popupMessageDialog");
        ((ViewGroup) ads.getDialog().findViewById(R.id.content)).getChildAt(1).performClick();
        assertEquals("https://two.test/", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBannerShownAgainTakesThePlaceOfTheFirstForItsWholeTime() {
        FlirtsActivity home = MeetActivityTest.loggedInHome();
        MessagePopup banner = new MessagePopup(home);
        // With 1000 ms, a show at 0 would end at 1000. The second show at 600 ends at 1600.
        banner.setDuration(1000);
        banner.show(home.findViewById(android.R.id.content));
        ShadowLooper.idleMainLooper();
        PopupWindow first = toast();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        banner.show(home.findViewById(android.R.id.content));
        ShadowLooper.idleMainLooper();
        // Showing again closes the first window rather than stacking a second one over it.
        assertFalse(first.isShowing());
        // The first show's time is up; the second one's is not.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // At 1200 ms the latest window must still be showing, since its 1000 ms began at 600.
        assertTrue(toast().isShowing());
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensItsTarget() {
        MeetActivityTest.loggedInHome();
        long anna = addUser("anna@mail.test", "pw", "Anna", 0, "1990-01-01");
        // The push's JSON goes in the payload extra: the text, a chat target, the user id and an
        // image url on the test server, which becomes the large icon.
        Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("payload",
                "{\"message\":\"Anna wrote to you\",\"target\":\"chat\",\"targetUserId\":" + anna + ","
                + "\"imageUrl\":\"" + server.url() + "/img/" + anna + ".png\"}");
        Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification may be posted after onHandleIntent returns, so it is awaited.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Anna wrote to you", shadowOf(notification).getContentText());
        assertNotNull(notification.getLargeIcon());

        // The content intent's saved intent is what a tap would send. It starts the logo activity,
        // which must go on to start the user screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(LogoActivity.class, tap).setup();
        Intent chat = waitForStart(UserActivity.class);
        UserActivity screen = Robolectric.buildActivity(UserActivity.class, chat).setup().get();
        // The user screen built from the forwarded intent must show its chat tab.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag(UserActivity.Tab.CHAT.name()).isVisible());
        // The contact is stored under Anna's id, and its name is awaited until it reads "Anna".
        waitFor(() -> "Anna".equals(MeetApp.getInstance().getAppState().getContactById(anna).getName()));
    }

    @Test
    public void anAppiaReferrerSendsOneRequestAndAnotherSendsNone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is set so the receiver has a device id available.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The previous proxy port is kept here so the finally block can restore it.
        String port = System.getProperty("https.proxyPort");
        // The JVM's proxy is a socket here, so the ad network's request stops on this machine.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The HTTPS proxy port now points at the local socket, so an outgoing HTTPS connection
            // lands here.
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            // A referrer from another source is handled first, then the ad network's; only one
            // connection may arrive.
            new AppiaReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source=other"));
            new AppiaReceiver().onReceive(app, new Intent().putExtra("referrer", "Appia_42"));
            proxy.setSoTimeout(10000);
            try (Socket request = proxy.accept()) {
                // An HTTPS request through a proxy begins with a CONNECT line naming the host and
                // port 443, which identifies the ad network's request.
                assertEquals("CONNECT ads.appia.com:443 HTTP/1.1",
                        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine());
            }
            // A second accept must time out after 500 ms, which shows that the other referrer sent
            // nothing.
            proxy.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, proxy::accept);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    /** Another device, logged in as the user; its commands answer on the main looper. */
    private static Backend otherDevice(String login) throws Exception {
        // A second Backend with its own session, logged in with the hex hash of the password, as
        // the login request expects.
        Backend other = new Backend(server.url(), "other", "127.0.0.1");
        LoginRequest request = LoginManager.createRequest(false);
        request.setLogin(login);
        request.setPassword(new Hash("pw").asHex());
        Response[] answer = new Response[1];
        // The listener stores the answer. The wait below then requires it to be present and not an
        // error.
        other.sendLoginCommand(request.toJson().toString(), MeetUrl.LOGIN_URL, new EmptyHttpCommandListener() {
            @Override
            public void onResponse(HttpCommand command, Response response) {
                answer[0] = response;
            }
        });
        waitFor(() -> answer[0] != null && !answer[0].isError());
        return other;
    }

    private static UserActivity chatWith(long contactId) {
        // A bare User carrying only the id is enough to open the user screen on its chat tab.
        return PeopleTest.userScreen(new User(contactId), UserActivity.Tab.CHAT);
    }

    private static ChatMessageAdapter messages(UserActivity screen) {
        ChatFragment chat = (ChatFragment) screen.getSupportFragmentManager().findFragmentByTag(UserActivity.Tab.CHAT.name());
        // The adapter is read through the chat fragment's LoadingListLayout.
        return (ChatMessageAdapter) ((LoadingListLayout) chat.getView().findViewById(R.id.list)).getListView().getAdapter();
    }

    /**
     * Set by annThereAndBobHere for the chat tests that use it.
     */
    private long ann;
    private long bob;

    /** Ann on another device and Bob logged in here, whose logins end in n: Ann's device. */
    private Backend annThereAndBobHere(int n) throws Exception {
        ann = addUser("ann" + n + "@mail.test", "pw", "Ann", 0, "1990-01-01");
        bob = addUser("bob" + n + "@mail.test", "pw", "Bob", 1, "1990-01-01");
        // Ann logs in on the other device before Bob logs in here, so the app's current session is
        // Bob's.
        Backend annDevice = otherDevice("ann" + n + "@mail.test");
        logIn("bob" + n + "@mail.test", "pw");
        return annDevice;
    }

    @Test
    public void aMessageReachesTheOpenChatAndTheUnreadCounterElsewhere() throws Exception {
        Backend annDevice = annThereAndBobHere(11);
        ChatMessageAdapter chat = messages(chatWith(ann));
        // Ann's message must reach Bob's open chat without any action on his side.
        annDevice.sendChatSendCommand(bob, new Message("Hi Bob"), -1, 0, 0, 0, EmptyHttpCommandListener.getInstance());
        waitFor(() -> chat.getCount() == 1 && "Hi Bob".equals(chat.getItem(0).getText()));

        FlirtsActivity home = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        // With the home screen now in front, the next message raises the menu's unread counter,
        // while the chat's adapter stays at one row.
        annDevice.sendChatSendCommand(bob, new Message("Still there?"), -1, 0, 0, 0, EmptyHttpCommandListener.getInstance());
        TextView unread = home.findViewById(R.id.menu_messages);
        waitFor(() -> "1".equals(unread.getText().toString()));
        assertEquals(1, chat.getCount());
        // A wink also counts as unread, which brings the counter to 2.
        annDevice.sendWinkCommand(bob, EmptyHttpCommandListener.getInstance());
        waitFor(() -> "2".equals(unread.getText().toString()));
    }

    @Test
    public void viewsLikesFavouritesAndNewsCountInTheSideMenuLiveAndFromTheLogin() throws Exception {
        addUser("hal@mail.test", "pw", "Hal", 1, "1990-01-01");
        logIn("hal@mail.test", "pw");
        FlirtsActivity home = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        long hal = MeetApp.getInstance().getSessionState().getUser().getId();
        // Each of the two new users views, likes and favourites Hal, so every counter ends at 2.
        for (String name : new String[] {"Vic", "Wes"}) {
            // Her registration is news for him.
            addUser(name + "@mail.test", "pw", name, 0, "1990-01-01");
            Backend her = otherDevice(name + "@mail.test");
            // Fetching his extended profile is the visit that the guests counter counts.
            her.sendExtendedProfileCommand(PeopleTest.user(hal), 0, EmptyHttpCommandListener.getInstance());
            her.sendLikeCommand(hal, EmptyHttpCommandListener.getInstance());
            her.sendAddFavouriteCommand(hal, EmptyHttpCommandListener.getInstance());
        }
        int[] counters = {R.id.menu_guests, R.id.menu_likers, R.id.menu_favorites_me, R.id.menu_buzz};
        // All four side-menu counters are polled until each reads 2.
        waitFor(() -> Arrays.stream(counters).allMatch(id -> "2".equals(text(home, id))));

        logIn("hal@mail.test", "pw");
        FlirtsActivity again = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        // A fresh login and home screen must show the same counts at once, with no waiting.
        assertTrue(Arrays.stream(counters).allMatch(id -> "2".equals(text(again, id))));
        ((View) again.findViewById(R.id.menu_guests).getParent()).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.avatars_header) != null);
        assertEquals("2 people visited you", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.avatars_header)).getText().toString());
        // Seen in the dialog, the guests are no longer new.
        waitFor(() -> again.findViewById(R.id.menu_guests).getVisibility() == View.GONE);
    }

    @Test
    public void aNewWishAroundOffersToJoinItAndOneMadeBeforeTheLoginCountsOnce() throws Exception {
        addUser("lars@mail.test", "pw", "Lars", 1, "1990-01-01");
        addUser("erika@mail.test", "pw", "Erika", 0, "1990-01-01");
        addUser("livia@mail.test", "pw", "Livia", 0, "1990-01-01");
        Backend erika = otherDevice("erika@mail.test");
        // Erika's wish is made before Lars logs in.
        call(l -> erika.sendAddWishCommand(Wish.Type.WALK, l));
        logIn("lars@mail.test", "pw");
        FlirtsActivity home = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        // A wish made now comes through the long poll, after anything queued before the login.
        otherDevice("livia@mail.test").sendAddWishCommand(Wish.Type.MOVIE, EmptyHttpCommandListener.getInstance());
        // The join dialog must be for Livia's wish, whose header starts with her name.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("wishJoin") instanceof DialogFragment join
                && join.getDialog() != null && ((TextView) join.getDialog().findViewById(R.id.header)).getText().toString().startsWith("Livia"));
        // Both wishes count, Erika's earlier one only once, which makes 2.
        assertEquals(2, MeetApp.getInstance().getSessionState().getNumWishesAround());
    }

    @Test
    public void aMessageWhileAnotherTabShowsIsInTheChatTabShownAgain() throws Exception {
        Backend annDevice = annThereAndBobHere(13);
        UserActivity screen = chatWith(ann);
        // The chat's first page, empty, is in before the other tab shows.
        LoadingListLayout list = screen.findViewById(R.id.list);
        // The empty view shows once the first page has loaded.
        waitFor(() -> list.getEmptyView().getVisibility() == View.VISIBLE);
        screen.showTab(UserActivity.Tab.DETAILS);
        annDevice.sendChatSendCommand(bob, new Message("Hi Bob"), -1, 0, 0, 0, EmptyHttpCommandListener.getInstance());
        // The unread count rising shows the message arrived while the chat tab was hidden.
        waitFor(() -> MeetApp.getInstance().getSessionState().getNumUnreadMessages() == 1);
        screen.showTab(UserActivity.Tab.CHAT);
        // Showing the chat tab again must bring in the new message.
        waitFor(() -> messages(screen).getCount() == 1);
    }

    @Test
    public void aReadReceiptMarksTheSendersLastMessageRead() throws Exception {
        Backend annDevice = annThereAndBobHere(12);
        MeetApp.getInstance().saveChatMessageEverSent(true);
        UserActivity screen = chatWith(ann);
        ChatMessageAdapter chat = messages(screen);
        ((ChatFragment) screen.getSupportFragmentManager().findFragmentByTag(UserActivity.Tab.CHAT.name())).applySendMessage("Hi Ann");
        waitFor(() -> chat.getCount() == 1);
        assertFalse(chat.getItem(0).isRead());
        // Ann's read command for Bob must flip his message to read.
        annDevice.sendChatReadCommand(bob, EmptyHttpCommandListener.getInstance());
        waitFor(() -> chat.getItem(0).isRead());
    }

    @Test
    public void aGiftShowsAToastThatOpensTheGifts() throws Exception {
        MeetActivityTest.loggedInHome();
        long me = MeetApp.getInstance().getSessionState().getUser().getId();
        // The giver gets 5 points, so she can pay for the gift ordered next.
        ChatStubAccess.setPoints(server, addUser("giver@mail.test", "pw", "Gil", 1, "1990-01-01"), 5);
        otherDevice("giver@mail.test").sendOrderGiftCommand(me, 1, EmptyHttpCommandListener.getInstance());
        waitFor(() -> toast() != null && toast().isShowing());
        // The toast is a popup window whose content view is the text view.
        TextView text = (TextView) toast().getContentView();
        assertEquals("Gil sent you a gift", text.getText().toString());
        text.performClick();
        waitForStart(ViewGiftsActivity.class);
    }

    @Test
    public void theChatWithItsBannerOnShowsWithoutAnAd() {
        MeetActivityTest.loggedInHome();
        UserActivity screen = chatWith(addUser("ads@mail.test", "pw", "Ada", 0, "1990-01-01"));
        // The banner check is passed the config's chat banner ads flag and must report the banner
        // as shown.
        assertTrue(screen.isBannerShown(MeetApp.getInstance().getSessionState().getConfig().isChatBannerAdsEnabled()));
        ShadowLooper.idleMainLooper();
        // No ad view is shown, and the send button stays visible.
        assertEquals(View.GONE, screen.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_btn).getVisibility());
    }

    @Test
    public void maintenanceAndThrowingOutEndThePollAndOpenTheirScreens() {
        addUser("thrown@mail.test", "pw", "Tom", 1, "1990-01-01");
        logIn("thrown@mail.test", "pw");
        // Maintenance is switched off in finally so the later logins in this test can succeed.
        server.setUnderMaintenance(true);
        try {
            // Once the server is under maintenance, the app must start the maintenance screen.
            Intent poll = waitForStart(MaintenanceActivity.class);
            TextView message = Robolectric.buildActivity(MaintenanceActivity.class, poll).setup().get().findViewById(R.id.message);
            assertEquals(message.getContext().getString(R.string.under_maintenance), message.getText().toString());
            // The login screen's first command answers the maintenance code.
            Robolectric.buildActivity(LogRegActivity.class).setup();
            waitForStart(MaintenanceActivity.class);
        } finally {
            server.setUnderMaintenance(false);
        }
        logIn("thrown@mail.test", "pw");
        // Throwing the user out must bring the app back to the login screen.
        server.throwUser(MeetApp.getInstance().getSessionState().getUser().getId());
        waitForStart(LogRegActivity.class);
        // The session has ended: a command answers NO_SESSION.
        MeetApp.getBackend().sendAppResumeCommand(new BaseHttpCommandListener(MeetApp.getInstance().getCurrentActivity()));
        waitForStart(LogRegActivity.class);
    }

    private static PopupWindow toast() {
        // The latest popup window the app has shown, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
