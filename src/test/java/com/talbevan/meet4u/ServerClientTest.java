package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.okhttp.ConnectionPool;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.RequestCacheManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server-client layer under the screens: replies with an error status, and a failed image. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest extends MeetServerTestBase {

    @Test
    public void repliesWithAnErrorStatusGiveTheirConnectionsBack() {
        // A server with no such endpoints answers every command 404.
        Backend backend = new Backend(server.url() + "/none", "test", "127.0.0.1");
        // The backend is given a request cache manager under the app's cache directory before any
        // command goes out.
        backend.setRequestCacheManager(new RequestCacheManager(RuntimeEnvironment.getApplication().getCacheDir(), "versions"));
        List<Integer> codes = new ArrayList<>();
        EmptyHttpCommandListener listener = new EmptyHttpCommandListener() {
            @Override
            public void onError(HttpCommand command, int code, String s) {
                codes.add(code);
            }
        };
        backend.sendChatsCommand(0, 10, listener);
        backend.sendCityCommand(1, "1", "cities", listener);
        // Waits for both error callbacks; they may come in either order, but both codes are 404.
        waitFor(() -> codes.size() == 2);
        assertEquals(List.of(404, 404), codes);
        ConnectionPool pool = backend.getHttpClient().getConnectionPool();
        // Every connection in the pool is idle, so neither error reply kept its connection.
        assertEquals(pool.getConnectionCount(), pool.getIdleConnectionCount());
    }

    @Test
    public void aFailedImageStopsItsSpinnerAndLoadsWhenAskedAgain() {
        Context app = RuntimeEnvironment.getApplication();
        long id = addUser("pia" + System.nanoTime() + "@mail.test", "pw", "Pia", 0, "1990-01-01");
        // The next user is not there yet, so its image answers 404 and the spinner stops.
        String next = server.url() + "/img/" + (id + 1) + ".png";
        FrameLayout parent = new FrameLayout(app);
        ProgressBar wait = new ProgressBar(app);
        wait.setId(R.id.wait);
        parent.addView(wait);
        General.tryDownloadWaitableImage(new ImageView(app), parent, next);
        // The spinner is found in the parent by its id and hidden once the 404 comes.
        waitFor(() -> wait.getVisibility() == View.INVISIBLE);
        // The next user added takes exactly the id the failed address was built from.
        assertEquals(id + 1, addUser("quin" + System.nanoTime() + "@mail.test", "pw", "Quin", 1, "1990-01-01"));
        ImageView again = new ImageView(app);
        // Asking again downloads the picture that now exists and sets it on the view.
        General.tryDownloadImage(again, next);
        waitFor(() -> again.getDrawable() != null);
    }
}
