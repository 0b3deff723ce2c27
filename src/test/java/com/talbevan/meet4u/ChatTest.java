/*
 * Drives the chat screens end to end under Robolectric against the test server: each test adds a
 * fresh Ann and Bob with annAndBob, logs one of them in, opens the chat tab through openChat, acts
 * on views, then polls with waitFor until the adapter, a dialog or a started activity shows the
 * server's answer. The private helpers wrap the chat fragment's message field, send button, list
 * adapter, rows and tagged dialog fragments, so the tests read as user steps. Media tests write
 * files into the session state folder where the app reads or stores them. One test points the
 * players at a local socket that cuts the download short.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.android.meetserver.SerializableCookie;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.models.Audio;
import com.talbevan.android.meetserver.models.Message;
import com.talbevan.android.meetserver.models.Video;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meetserver.stub.ChatStubAccess;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The chat: the contacts list, the chat tab and what it sends, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends MeetServerTestBase {

    /**
     * FileProvider keeps the files folder of the app it first served in a static cache, while each
     * test's app has its own.
     */
    @Before
    @After
    public void forgetFileProviderFolders() throws Exception {
        // The cache is a private static field, so it is reached by reflection and read with
        // get(null). Clearing it both before and after each test means provideUri never maps a
        // file to the folder of an earlier test's application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void aTextWithASmileShowsInTheChatAndUnreadInTheReceiversContactsList() throws Exception {
        // Index 0 is Ann's id and index 1 Bob's, so Bob, logged in here, opens his chat with Ann.
        long[] annBob = annAndBob(1);
        logIn("bob1@mail.test", "pw");
        // With the ever-sent flag already true, the first message skips the messageWarn dialog and
        // is sent at once.
        MeetApp.getInstance().saveChatMessageEverSent(true);
        ChatFragment chat = openChat(annBob[0]);
        // The first smile in the chooser becomes ":)" after this text. The sent text then carries
        // exactly one ImageSpan for it, as the asserts below check.
        type(chat, "Hi ");
        ((ViewGroup) chat.getView().findViewById(R.id.smile_chooser)).getChildAt(0).performClick();
        chat.getView().findViewById(R.id.send_btn).performClick();
        ChatMessageAdapter adapter = adapter(chat);
        // Sending is asynchronous, so the adapter is polled until the server's answer adds the
        // row.
        waitFor(() -> adapter.getCount() == 1);
        Spanned text = (Spanned) rowText(chat, 0).getText();
        assertEquals("Hi :)", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

        // Logging in as Ann switches the app's session, so what follows is the receiver's side.
        logIn("ann1@mail.test", "pw");
        FlirtsActivity home = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.menu)).findViewWithTag("meet24://contacts").performClick();
        ChatsListActivity contacts = Robolectric.buildActivity(ChatsListActivity.class,
                waitForStart(ChatsListActivity.class)).setup().get();
        ListView list = contacts.findViewById(R.id.list);
        // The list has header views, so its adapter is a HeaderViewListAdapter. Rows are counted
        // on the wrapped adapter, which leaves the headers out.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 1);
        View row = rows.getView(0, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // new_messages shows Ann's unread count: Bob's one message, not yet opened.
        assertEquals("1", ((TextView) row.findViewById(R.id.new_messages)).getText().toString());
        // Clicking the contact row must start the user screen; only the start is checked.
        list.performItemClick(row, 0, 0);
        waitForStart(UserActivity.class);
    }

    @Test
    public void anEmptyTextSendsNothingAndTheFirstMessageGoesThroughTheWarning() throws Exception {
        long[] annBob = annAndBob(2);
        logIn("bob2@mail.test", "pw");
        ChatFragment chat = openChat(annBob[0]);
        // Whitespace-only text must neither send nor open the warning. The looper is idled so that
        // any dialog already posted would be attached before the null check.
        send(chat, "  ");
        ShadowLooper.idleMainLooper();
        assertNull(dialog(chat, "messageWarn"));

        // The ever-sent flag is not set in this test, so the first real message stops at the
        // messageWarn dialog. Only the dialog's own send button sends it, and afterwards the flag
        // reads true.
        send(chat, "Hello");
        dialog(chat, "messageWarn").getDialog().findViewById(R.id.send_btn).performClick();
        waitFor(() -> adapter(chat).getCount() == 1);
        assertEquals("Hello", adapter(chat).getItem(0).getText());
        assertTrue(MeetApp.getInstance().loadChatMessageEverSent());
    }

    @Test
    public void olderMessagesLoadWhenTheChatIsScrolledUp() throws Exception {
        long[] annBob = annAndBob(3);
        logIn("bob3@mail.test", "pw");
        MeetApp.getInstance().saveChatMessageEverSent(true);
        // The 25 messages are sent from a first chat screen. The second screen opened after them
        // loads the conversation from the server.
        sendMessages(openChat(annBob[0]), 25);
        ChatFragment chat = openChat(annBob[0]);
        ChatMessageAdapter adapter = adapter(chat);
        // 20 messages and the gift the server proposes after the third.
        waitFor(() -> adapter.getCount() == 21);
        // The first page holds the last 20 messages with the oldest at the top: rows 0 to 19 are
        // messages 6 to 25.
        assertEquals("Message 25", rowText(chat, 19).getText().toString());
        assertEquals("Message 6", rowText(chat, 0).getText().toString());
        // No scroll action is performed here; the older page is simply awaited. When it arrives
        // the count is 25 messages plus the gift, and message 1 is row 0.
        waitFor(() -> adapter.getCount() == 26);
        assertEquals("Message 1", rowText(chat, 0).getText().toString());
    }

    @Test
    public void aRecordedAudioArrivesAndPlaysInTheDialog() throws Exception {
        long[] annBob = annAndBob(4);
        logIn("bob4@mail.test", "pw");
        // The shadow package manager is made to report a microphone, so the chat offers recording.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ChatFragment chat = openChat(annBob[0]);
        // The recorder of the test host writes nothing; the recording is put where it would be.
        Files.write(file("audioOut_0.mp4").toPath(), "recorded audio".getBytes());
        View capture = chat.getView().findViewById(R.id.capture);
        // Touch events go straight to the capture view: a down followed by an up, then a second
        // down.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // A second press within the stop delay keeps the same recording going while it is held.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 600 ms of looper time pass while the second press is held, and the view must still be
        // pressed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(capture.isPressed());
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Another 600 ms after the release let the delayed work run before the sent audio row is
        // awaited.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> adapter(chat).getCount() == 1);
        Message audio = adapter(chat).getItem(0);
        assertTrue(audio.isAudio());

        // The received audio is stored in the session folder as audioIn_ followed by the
        // attachment's id.
        File received = file("audioIn_" + audio.getAttachedAudio().getId());
        // ShadowMediaPlayer needs media info for each data source. This path gets a 3000 ms
        // duration and no preparation delay, which the player dialog shows as "00:03".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        tapRow(chat, 0);
        TextView duration = dialog(chat, "audioPlayer").getDialog().findViewById(R.id.duration);
        waitFor(() -> duration.getText().length() > 0);
        assertEquals("00:03", duration.getText().toString());
        // The downloaded file must hold the very bytes written as the recording, so the upload and
        // download kept the content intact.
        assertEquals("recorded audio", new String(Files.readAllBytes(received.toPath())));
    }

    @Test
    public void aPhotoArrivesAndOpensOnlyAfterTheAdultWarning() throws Exception {
        long[] annBob = annAndBob(5);
        logIn("bob5@mail.test", "pw");
        ChatFragment chat = openChat(annBob[0]);
        // The sent message must carry the picked file as its attachment.
        assertNotNull(sendPicked(chat, 4, "photo.jpg", "photo bytes").getAttachedFile());

        logIn("ann5@mail.test", "pw");
        ChatFragment received = openChat(annBob[1]);
        waitFor(() -> adapter(received).getCount() == 1);
        // For the receiver, the photo shows as a "Private photo" row.
        assertEquals("Private photo", rowText(received, 0).getText().toString());
        tapRow(received, 0);
        // peekNextStartedActivity leaves the queue as it is. Null here means the tap started
        // nothing before the adult warning was answered.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Only the warning's open button leads on to the private photo screen.
        dialog(received, "adultWarn").getDialog().findViewById(R.id.open_btn).performClick();
        waitForStart(PrivatePhotoActivity.class);
    }

    @Test
    public void aVideoArrivesAndGoesToThePlayer() throws Exception {
        long[] annBob = annAndBob(10);
        logIn("bob10@mail.test", "pw");
        ChatFragment chat = openChat(annBob[0]);
        // The video button is pressed before the pick result is handed in, and the sent message
        // must come back as a video.
        chat.getView().findViewById(R.id.video_btn).performClick();
        assertTrue(sendPicked(chat, 5, "video.mp4", "video bytes").isVideo());

        tapRow(chat, 0);
        // getNextStartedActivity removes each intent it returns, so the lambda drains started
        // activities until an ACTION_VIEW intent appears.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        // The download is stored as videoIn_ followed by the video's id, and it must hold the
        // bytes that were picked.
        File received = file("videoIn_" + adapter(chat).getItem(0).getAttachedVideo().getId());
        assertEquals("video bytes", new String(Files.readAllBytes(received.toPath())));
        // Back on the player dialog must remove it. dialog() idles the looper first, so the lookup
        // by tag then finds nothing.
        dialog(chat, "videoPlayer").getDialog().onBackPressed();
        assertNull(dialog(chat, "videoPlayer"));
    }

    @Test
    public void anAudioOrVideoWhoseDownloadBreaksOffIsNeitherKeptNorPlayed() throws Exception {
        long[] annBob = annAndBob(12);
        logIn("bob12@mail.test", "pw");
        // The session's cookie and another one go with each download.
        MeetApp.getBackend().setCookies(List.of(SerializableCookie.create(new HttpCookie("route", "b"))));
        ChatFragment chat = openChat(annBob[0]);
        // Copy-on-write, because the servers' threads add to the list while the test thread reads
        // it.
        List<String> requests = new CopyOnWriteArrayList<>();
        // The dialog is shown directly with an Audio whose id is 7 and whose url is a dropping
        // server, without going through the chat list.
        AudioPlayerDialog.show(chat.getActivity(), media(new Audio(), droppingServer(requests)));
        View audioPlay = dialog(chat, "audioPlayer").getDialog().findViewById(R.id.play_layout);
        // The play layout turning visible is the sign the dialog is done with the download. After
        // that, no partial audioIn_7 may be left behind.
        waitFor(() -> audioPlay.getVisibility() == View.VISIBLE);
        assertFalse(file("audioIn_7").exists());

        // Earlier starts are cleared, so a later null from getNextStartedActivity means the video
        // dialog started no player.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        VideoPlayerDialog.show(chat.getActivity(), media(new Video(), droppingServer(requests)));
        View videoPlay = dialog(chat, "videoPlayer").getDialog().findViewById(R.id.play_layout);
        waitFor(() -> videoPlay.getVisibility() == View.VISIBLE);
        assertFalse(file("videoIn_7").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Each dropping server accepts a single connection, so exactly one request head per dialog
        // is expected.
        assertEquals(2, requests.size());
        // Every cookie must appear as its own Cookie header line. The CRLF on both sides keeps a
        // partial match from passing.
        for (String request : requests) {
            for (String cookie : MeetApp.getBackend().getAllCookies()) {
                assertTrue(request.contains("\r\nCookie: " + cookie + "\r\n"));
            }
        }
    }

    @Test
    public void aDeletedConversationLeavesTheContactsList() throws Exception {
        long[] annBob = annAndBob(9);
        logIn("bob9@mail.test", "pw");
        // The conversation only exists once a message is in it, so the contacts list has a row to
        // delete.
        chatWithOneMessage(annBob[0]);
        ChatsListActivity contacts = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        ListView list = contacts.findViewById(R.id.list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 1);
        // Pressing the row's delete button must remove the conversation, and the count falling to
        // 0 shows the list was reloaded.
        rows.getView(0, null, list).findViewById(R.id.delete_btn).performClick();
        waitFor(() -> rows.getCount() == 0);
    }

    @Test
    public void theGiftTheServerProposesIsOrderedFromTheChat() throws Exception {
        long[] annBob = annAndBob(11);
        // Bob, annBob[1], is given 20 points so he can pay for the gift.
        ChatStubAccess.setPoints(server, annBob[1], 20);
        logIn("bob11@mail.test", "pw");
        MeetApp.getInstance().saveChatMessageEverSent(true);
        // After three messages the server proposes a gift, which shows as the fourth row.
        sendMessages(openChat(annBob[0]), 3);
        ChatFragment chat = openChat(annBob[0]);
        waitFor(() -> adapter(chat).getCount() == 4);
        ((ChatMessageItem) adapter(chat).getView(3, null, null)).getSendGiftButton().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 20 points minus the gift leave 15, so this wait confirms the order was charged.
        waitFor(() -> MeetApp.getInstance().getSessionState().getPoints() == 15);
        // The chat loads again, without the offer, which the server makes once: the last message shows its read check.
        waitFor(() -> adapter(chat).getCount() == 3);
        // Row 2 is the third message, now the last row, and its read check button is visible.
        assertEquals(View.VISIBLE, ((ChatMessageItem) adapter(chat).getView(2, null, null)).getCheckReadButton().getVisibility());
    }

    @Test
    public void checkingTheReadStatusWithTooFewPointsAsksForTheMoneyScreen() throws Exception {
        long[] annBob = annAndBob(6);
        logIn("bob6@mail.test", "pw");
        ChatFragment chat = chatWithOneMessage(annBob[0]);
        // No points are set for Bob in this test, and the button states the price of 5 points.
        assertEquals("Read? (5 points)", checkRead(chat).getText().toString());
        checkRead(chat).performClick();
        waitForStart(MoneyActivity.class);
    }

    @Test
    public void checkingTheReadStatusTakesTheServicesPointsAndShowsIt() throws Exception {
        long[] annBob = annAndBob(7);
        // 12 points minus the 5 that the read check costs leave the 7 awaited below.
        ChatStubAccess.setPoints(server, annBob[1], 12);
        logIn("bob7@mail.test", "pw");
        ChatFragment chat = chatWithOneMessage(annBob[0]);
        checkRead(chat).performClick();
        waitFor(() -> MeetApp.getInstance().getSessionState().getPoints() == 7);
        TextView status = ((ChatMessageItem) adapter(chat).getView(0, null, null)).getCheckReadStatus();
        // Ann has not opened the chat, so the status becomes visible and says it is not read.
        assertEquals("Not read yet", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void aTextWithALinkAsksForTheCaptchaAndGoesThroughOnceTheCodeIsRight() throws Exception {
        long[] annBob = annAndBob(8);
        logIn("bob8@mail.test", "pw");
        MeetApp.getInstance().saveChatMessageEverSent(true);
        ChatFragment chat = openChat(annBob[0]);
        // A text with a link is held back, and the captcha screen is started instead.
        send(chat, "See www.example.test");
        Captcha captcha = Robolectric.buildActivity(Captcha.class, waitForStart(Captcha.class)).setup().get();
        ImageView image = captcha.findViewById(R.id.captcha);
        waitFor(() -> image.getDrawable() != null);
        Object firstImage = image.getDrawable();
        // ChatStubAccess reads the code the server expects from Bob, annBob[1].
        String firstCode = ChatStubAccess.captcha(server, annBob[1]);

        // The typed code always differs from the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        type(captcha, R.id.text, firstCode.equals("0000") ? "1111" : "0000");
        captcha.findViewById(R.id.send_btn).performClick();
        // A wrong code makes the server issue a new image. Comparing drawable identity detects the
        // reload, and nothing has been sent to the chat.
        waitFor(() -> image.getDrawable() != null && image.getDrawable() != firstImage);
        assertNotEquals(firstCode, ChatStubAccess.captcha(server, annBob[1]));
        assertEquals(0, adapter(chat).getCount());

        // The code is read again after the reload, so the current one is typed.
        type(captcha, R.id.text, ChatStubAccess.captcha(server, annBob[1]));
        captcha.findViewById(R.id.send_btn).performClick();
        // A right code finishes the captcha activity.
        waitFor(captcha::isFinishing);
        // The text is still in the field, so pressing send again now goes through.
        chat.getView().findViewById(R.id.send_btn).performClick();
        waitFor(() -> adapter(chat).getCount() == 1);
        assertEquals("See www.example.test", adapter(chat).getItem(0).getText());
    }

    /**
     * The user screen is built through PeopleTest on the chat tab, and the chat fragment is found
     * by the tab's name used as its tag.
     */
    private static ChatFragment openChat(long contactId) throws Exception {
        UserActivity screen = PeopleTest.userScreen(PeopleTest.user(contactId), UserActivity.Tab.CHAT);
        return (ChatFragment) screen.getSupportFragmentManager().findFragmentByTag(UserActivity.Tab.CHAT.name());
    }

    /**
     * The ever-sent flag is set first so the message skips the warning, then the single row is
     * awaited.
     */
    private static ChatFragment chatWithOneMessage(long contactId) throws Exception {
        MeetApp.getInstance().saveChatMessageEverSent(true);
        ChatFragment chat = openChat(contactId);
        send(chat, "Are you there?");
        waitFor(() -> adapter(chat).getCount() == 1);
        return chat;
    }

    /** Ann and Bob, whose logins end in n: their ids. */
    private static long[] annAndBob(int n) {
        // Ann is added first and Bob second, so index 0 is Ann's id and index 1 Bob's. n keeps
        // each test's logins distinct.
        return new long[] {addUser("ann" + n + "@mail.test", "pw", "Ann", 0, "1990-01-01"),
            addUser("bob" + n + "@mail.test", "pw", "Bob", 1, "1990-01-01")};
    }

    /** Hands the chat a file as the picker or the camera would, and returns the message it sent. */
    private static Message sendPicked(ChatFragment chat, int requestCode, String name, String content) throws Exception {
        // The file is written into the session folder and then given to the chat as the uri from
        // provideUri, the way a picker result would arrive.
        Files.write(file(name).toPath(), content.getBytes());
        chat.onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().setData(MeetApp.getInstance().provideUri(file(name))));
        waitFor(() -> adapter(chat).getCount() == 1);
        return adapter(chat).getItem(0);
    }

    private static void sendMessages(ChatFragment chat, int count) {
        // Each send waits for its own row before the next one, so the messages reach the server in
        // order. sent is an effectively final copy of i for the lambda.
        for (int i = 1; i <= count; i++) {
            send(chat, "Message " + i);
            int sent = i;
            waitFor(() -> adapter(chat).getCount() == sent);
        }
    }

    private static void send(ChatFragment chat, String text) {
        type(chat, text);
        chat.getView().findViewById(R.id.send_btn).performClick();
    }

    private static void type(ChatFragment chat, String text) {
        EditText edit = chat.getView().findViewById(R.id.message_edit);
        // The cursor is moved to the end, so anything inserted afterwards, such as a smile,
        // follows the typed text.
        edit.setText(text);
        edit.setSelection(text.length());
    }

    private static ChatMessageAdapter adapter(ChatFragment chat) {
        LoadingListLayout list = chat.getView().findViewById(R.id.list);
        // The adapter is read afresh on each call rather than kept.
        return (ChatMessageAdapter) list.getListView().getAdapter();
    }

    private static TextView rowText(ChatFragment chat, int position) {
        // getView with a null convertView inflates a new row for the adapter's current item at
        // that position.
        return adapter(chat).getView(position, null, null).findViewById(R.id.text);
    }

    private static TextView checkRead(ChatFragment chat) {
        return ((ChatMessageItem) adapter(chat).getView(0, null, null)).getCheckReadButton();
    }

    private static void tapRow(ChatFragment chat, int position) {
        ((ChatMessageItem) adapter(chat).getView(position, null, null)).getMessageGroup().performClick();
        // Idling lets the dialog or activity that the tap posts appear before the caller checks
        // for it.
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment dialog(ChatFragment chat, String tag) {
        // The looper is idled first so pending fragment transactions complete. The result is null
        // when no fragment has that tag.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) ((FragmentActivity) chat.getActivity()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static File file(String name) {
        // Files are resolved in the app's session state folder, where the chat stores downloads
        // and looks for recordings.
        return MeetApp.getInstance().getSessionStateFile(name);
    }

    private static <T extends JSONable> T media(T media, String url) throws Exception {
        // fromJson fills id 7 and the url from the @-prefixed keys, which is why the dialog test
        // checks files named audioIn_7 and videoIn_7.
        media.fromJson(new JSONObject().put("@id", 7).put("@url", url));
        return media;
    }

    /** A server that keeps one request's head, sends the start of a body and drops the connection. */
    private static String droppingServer(List<String> requests) throws IOException {
        // Port 0 takes any free port. With backlog 1 and a single accept, the server serves one
        // connection and then closes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket connection = s.accept()) {
                byte[] head = new byte[8192];
                // A single read of at most 8192 bytes is stored as the request head.
                requests.add(new String(head, 0, connection.getInputStream().read(head)));
                // A chunked 200 announces a 5-byte chunk and sends it. Leaving the try block then
                // closes the socket before any terminating zero-size chunk, so the body ends
                // early.
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nparti\r\n".getBytes());
            } catch (IOException e) {
                // The exception is rethrown unchecked because a Runnable cannot throw IOException;
                // it only ends this thread.
                throw new UncheckedIOException(e);
            }
        }).start();
        // The client gets a loopback url on the port chosen above.
        return "http://127.0.0.1:" + server.getLocalPort() + "/media";
    }
}
