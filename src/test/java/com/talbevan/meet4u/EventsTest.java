package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.google.android.gcm.GCMBaseIntentService;
import com.squareup.okhttp.Request;
import com.talbevan.dating.meet4u.GCMIntentService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live events of the long poll, the pushes, the install referrer and the ads. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends MeetServerTestBase {

    /** Keeps the path and the form of each request the app sends from now on. */
    private static List<String> recordRequests() {
        List<String> sent = new CopyOnWriteArrayList<>();
        MeetApp.getBackend().getHttpClient().interceptors().add(chain -> {
            Request request = chain.request();
            Buffer body = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(body);
            }
            sent.add(request.url().getPath() + "?" + body.readUtf8());
            return chain.proceed(request);
        });
        return sent;
    }

    /** Hands the intent that the app last sent to its GCM service to that service. */
    private static void runPushService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void thePushRegistrationIsSentAsAnInstallOnceThenAsUpdates() {
        MeetActivityTest.loggedInHome();
        List<String> sent = recordRequests();
        runPushService();
        MeetApp.getInstance().renewPushToken();
        runPushService();
        waitFor(() -> sent.stream().filter(s -> s.contains("/pushid/")).count() == 2);
        List<String> push = sent.stream().filter(s -> s.contains("/pushid/")).toList();
        assertTrue(push.get(0), push.get(0).startsWith("/app/rest/pushid/installAndroid?"));
        assertTrue(push.get(1), push.get(1).startsWith("/app/rest/pushid/updateAndroid?"));
    }

    @Test
    public void aPopupDialogShowsAndItsYesConfirmsAndOpensItsLink() {
        FlirtsActivity home = MeetActivityTest.loggedInHome();
        List<String> sent = recordRequests();
        runPushService();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("popupMessageDialog") != null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("popupMessageDialog");
        waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.yes_btn).performClick();
        waitForStart(MoneyActivity.class);
        waitFor(() -> sent.contains("/app/rest/misc/onDialogConfirm?id=noPoints"));
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensItsTarget() {
        MeetActivityTest.loggedInHome();
        Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("payload",
                "{\"message\":\"Anna wrote to you\",\"target\":\"meet24://contacts\",\"targetUserId\":7,"
                + "\"imageUrl\":\"" + server.url() + "/img/1.png\"}");
        Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Anna wrote to you", shadowOf(notification).getContentText());
        assertNotNull(notification.getLargeIcon());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(LogoActivity.class, tap).setup();
        waitForStart(ChatsListActivity.class);
    }

    @Test
    public void anAppiaReferrerSendsOneRequestAndAnotherSendsNone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String port = System.getProperty("https.proxyPort");
        // The JVM's proxy is a socket here, so the ad network's request stops on this machine.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            new AppiaReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source=other"));
            new AppiaReceiver().onReceive(app, new Intent().putExtra("referrer", "Appia_42"));
            proxy.setSoTimeout(10000);
            try (Socket request = proxy.accept()) {
                assertEquals("CONNECT ads.appia.com:443 HTTP/1.1",
                        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine());
            }
            proxy.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, proxy::accept);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }
}
