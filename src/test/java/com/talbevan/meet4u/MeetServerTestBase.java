package com.talbevan.meet4u;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talbevan.android.meetserver.Hash;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.HttpCommandListener;
import com.talbevan.android.meetserver.Response;
import com.talbevan.meetserver.stub.MeetStubServer;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app against the stand-in server on this machine; the app's answers arrive on real
 * threads, so the tests wait for them while the main looper runs.
 */
public abstract class MeetServerTestBase {

    protected static MeetStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MeetStubServer();
        server.start();
        System.setProperty(MeetApp.SERVER_PROPERTY, server.url());
    }

    /** Stops the test's long poll and lets its last answer arrive within the test. */
    @After
    public void closePolls() throws InterruptedException {
        server.closePolls();
        waitFor(() -> server.openPolls() == 0);
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A user the server knows, with the password as the app sends it. */
    protected static long addUser(String login, String password, String name, int gender, String birthday) {
        return server.addUser(login, new Hash(password).asHex(), name, gender, birthday);
    }

    /** Logs in as the user through the app's LoginManager, storing the credentials, and waits for home. */
    protected static void logIn(String login, String password) {
        new LoginManager(Robolectric.buildActivity(LogRegActivity.class).setup().get(), false, true, false)
                .login(login, new Hash(password).asHex());
        waitForStart(FlirtsActivity.class);
    }

    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits until a screen of the class is started, and returns its intent. */
    protected static Intent waitForStart(Class<? extends Activity> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && !screen.getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return started[0];
    }

    /** Waits until the app's commands in flight, the long poll aside, are answered. */
    protected static void waitForAnswers() {
        waitFor(() -> MeetApp.getBackend().getHttpClient().getDispatcher().getRunningCallCount() == 0);
    }

    /** Sends the call through the app's Backend and waits for its answer, which may be an error. */
    @SuppressWarnings("unchecked")
    protected static <T extends Response> T call(Consumer<HttpCommandListener> send) {
        Response[] answer = new Response[1];
        send.accept(new EmptyHttpCommandListener() {
            @Override
            public void onResponse(HttpCommand command, Response response) {
                answer[0] = response;
            }

            @Override
            public void onError(HttpCommand command, int code, String s) {
                fail("HTTP " + code + " " + s);
            }
        });
        waitFor(() -> answer[0] != null);
        return (T) answer[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
