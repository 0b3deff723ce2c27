/*
 * Drives the user screens of the app through Robolectric against the test base's server. It covers
 * profile loading, the paged card gallery with likes, blocking, complaints, saved details,
 * favourites, gifts paid with points, and photo comments with their paging and removal. Each test
 * adds accounts, logs in as one and acts, often logging in as another to see the effect. Screens
 * open as the app opens them: a launching call is made, waitForStart captures the started Intent,
 * and Robolectric builds the target from it. The static helpers at the end find views, lay out
 * screens and open tabs for these steps.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.list.ListHandler;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meetserver.stub.ChatStubAccess;
import com.talbevan.meetserver.stub.PeopleApi;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A user's cards and tabs, photos, comments, favourites and gifts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends MeetServerTestBase {

    /**
     * The User passed in holds only an id, and the screen fills that same object from the server,
     * so the wait below can poll its name. The screen opens on the CHAT tab, whose fragment is
     * tagged with the tab's name.
     */
    @Test
    public void theUserScreenLoadsTheProfileAndOpensOnItsTab() throws Exception {
        long anna = addUser("anna@mail.test", "pw", "Anna", 0, "1990-01-01");
        addUser("bob@mail.test", "pw", "Bob", 1, "1990-01-01");
        logIn("bob@mail.test", "pw");

        User user = user(anna);
        UserActivity screen = userScreen(user, UserActivity.Tab.CHAT);
        waitFor(() -> "Anna".equals(user.getName()));
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("CHAT") instanceof ChatFragment);
        // The header joins the name and the age of the same filled User with a comma and a space.
        waitFor(() -> ("Anna, " + user.getAge()).equals(((TextView) screen.findViewById(R.id.name)).getText().toString()));
    }

    /**
     * Each grid row is a ViewGroup of cards, and clicking the first child of row 0 opens the
     * gallery. Its pager has one page per user in the grid, so grid item 1 is pager page 1.
     */
    @Test
    public void aCardFromTheHomeGridPagesToTheNextOneAndLikesAndUnlikes() throws Exception {
        addUser("cara@mail.test", "pw", "Cara", 0, "1991-01-01");
        addUser("dana@mail.test", "pw", "Dana", 0, "1992-01-01");
        addUser("carl@mail.test", "pw", "Carl", 1, "1990-01-01");
        logIn("carl@mail.test", "pw");
        FlirtsActivity flirts = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        ListView grid = flirts.findViewById(R.id.grid);
        UserGridAdapter gridAdapter = (UserGridAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
        waitFor(() -> gridAdapter.getTotalCount() > 1);
        User second = gridAdapter.getItem(1);
        ((ViewGroup) gridAdapter.getView(0, null, grid)).getChildAt(0).performClick();

        UsersGalleryActivity gallery = Robolectric.buildActivity(UsersGalleryActivity.class,
                waitForStart(UsersGalleryActivity.class)).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == gridAdapter.getTotalCount());
        // Jumping without animation sets the scroll at once, and layOut then gives the pages
        // positions so that currentCard can find page 1 by its left edge.
        pager.setCurrentItem(1, false);
        layOut(gallery);
        Button like = currentCard(pager).findViewById(R.id.like_btn);
        like.performClick();
        assertEquals("Unlike", like.getText().toString());
        // loadedProfile opens a fresh user screen, so the like is checked as the server returns
        // it, not as the button shows it.
        assertTrue(loadedProfile(second.getId()).isLiked());
        // The grid's search answer, which a card opened from it shows, has the like too.
        UserGridAdapter again = (UserGridAdapter) ((HeaderViewListAdapter) ((ListView) Robolectric
                .buildActivity(FlirtsActivity.class).setup().get().findViewById(R.id.grid)).getAdapter()).getWrappedAdapter();
        waitFor(() -> again.getTotalCount() > 1);
        assertTrue(again.getItem(1).isLiked());
        like.performClick();
        assertEquals("Like", like.getText().toString());
        assertFalse(loadedProfile(second.getId()).isLiked());

        // The info button starts UserActivity, whose contactId extra is looked up in the app
        // state, so that state must already hold the second user.
        currentCard(pager).findViewById(R.id.info_btn).performClick();
        assertEquals(second.getId(), MeetApp.getInstance().getAppState()
                .getContactById(waitForStart(UserActivity.class).getLongExtra("contactId", 0)).getId());
    }

    @Test
    public void theDetailsTabBlocksThenUnblocksAndComplains() throws Exception {
        long erin = addUser("erin@mail.test", "pw", "Erin", 0, "1990-01-01");
        long fred = addUser("fred@mail.test", "pw", "Fred", 1, "1990-01-01");
        logIn("fred@mail.test", "pw");
        User user = user(erin);
        View details = tab(userScreen(user, UserActivity.Tab.DETAILS), UserActivity.Tab.DETAILS);
        waitFor(() -> "Erin".equals(user.getName()));

        Button block = details.findViewById(R.id.block);
        block.performClick();
        // Blocking asks for confirmation; the main looper is idled after the positive button so
        // the answer updates the button text before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Unblock", block.getText().toString());
        assertTrue(loadedProfile(erin).isInBlackList());
        block.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(loadedProfile(erin).isInBlackList());

        details.findViewById(R.id.complain).performClick();
        // The complaint dialog is an androidx AlertDialog, fetched as the latest dialog, and its
        // text field is found by walking its decor view.
        androidx.appcompat.app.AlertDialog complain = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(complain.getWindow().getDecorView(), EditText.class)).setText("Spam");
        complain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server records each report as the reporter's id, a colon, a space and the text, here
        // Fred's id followed by ": Spam".
        waitFor(() -> PeopleApi.reports(server, erin).equals(List.of(fred + ": Spam")));
    }

    @Test
    public void theDetailsTabShowsTheStatusThePlaceAndTheDetailsTheUserSaved() throws Exception {
        long marguerite = addUser("marguerite@mail.test", "pw", "Marguerite", 0, "1990-01-01");
        addUser("paul@mail.test", "pw", "Paul", 1, "1990-01-01");
        logIn("marguerite@mail.test", "pw");
        // As Marguerite, sets the status and a details JSON with one field, job with the value
        // Painter, which the details tab later lists as its only row.
        call(l -> MeetApp.getBackend().sendEditProfileCommand(null, null, null, "Painting lighthouses this weekend",
                "{\"version\":\"1\",\"fields\":[{\"name\":\"job\",\"state\":\"job\",\"value\":\"Painter\"}]}", l));
        // Marseille, from the stand-in's places.
        call(l -> MeetApp.getBackend().sendUpdateLocationCommand(221, l));

        logIn("paul@mail.test", "pw");
        UserActivity screen = userScreen(user(marguerite), UserActivity.Tab.DETAILS);
        View details = tab(screen, UserActivity.Tab.DETAILS);
        // The wait treats the private info group turning visible as the sign that the profile has
        // loaded into the tab.
        waitFor(() -> details.findViewById(R.id.private_info_group).getVisibility() == View.VISIBLE);
        assertEquals("Painting lighthouses this weekend", ((TextView) details.findViewById(R.id.status)).getText().toString());
        assertEquals("Marseille, France", ((TextView) details.findViewById(R.id.location)).getText().toString());
        ViewGroup rows = details.findViewById(R.id.details_table);
        // A second update of the contact lists the details afresh.
        UserDetailsFragment fragment = (UserDetailsFragment) screen.getSupportFragmentManager().findFragmentByTag("DETAILS");
        // Handing the fragment its own contact runs the listing a second time, and the table still
        // holds one row, so this second pass adds no duplicate rows.
        fragment.updateContact(fragment.contact);
        assertEquals(1, rows.getChildCount());
        assertEquals("Painter", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void aFavouriteAddedOnTheDetailsTabShowsInTheFavourites() throws Exception {
        long gina = addUser("gina@mail.test", "pw", "Gina", 0, "1990-01-01");
        addUser("hank@mail.test", "pw", "Hank", 1, "1990-01-01");
        logIn("hank@mail.test", "pw");
        User user = user(gina);
        UserActivity screen = userScreen(user, UserActivity.Tab.DETAILS);
        waitFor(() -> "Gina".equals(user.getName()));
        Button favourite = tab(screen, UserActivity.Tab.DETAILS).findViewById(R.id.favourite);
        assertEquals("Add to favourites", favourite.getText().toString());
        favourite.performClick();
        assertEquals("Remove from favourites", favourite.getText().toString());
        // Lets the server answer the add before the menu is used, so the favourites list loads
        // with Gina in it.
        waitForAnswers();

        // menuLink finds the side menu entry by its tag, here the favourites link.
        menuLink(screen, "meet24://favourites").performClick();
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class,
                waitForStart(FavoritesActivity.class)).setup();
        FavoritesActivity favourites = controller.get();
        ListView grid = favourites.findViewById(R.id.grid);
        UserGridAdapter adapter = (UserGridAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
        waitFor(() -> adapter.getTotalCount() > 0);
        assertEquals(gina, adapter.getItem(0).getId());

        // Removed on her screen, she is gone from the favourites once they show again.
        controller.pause().stop();
        favourite.performClick();
        waitForAnswers();
        // The list loads again and shows its empty row once, also when it loads empty a second time.
        for (int back = 0; back < 2; back++) {
            controller.restart().resume();
            waitFor(() -> grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid)
                    .findViewById(R.id.text) != null);
            // After each return there is exactly one footer, so loading again does not stack a
            // second empty row.
            assertEquals(1, grid.getFooterViewsCount());
            controller.pause().stop();
        }
    }

    @Test
    public void aGiftGivenWithEnoughPointsShowsInTheReceiversGifts() throws Exception {
        long ivy = addUser("ivy@mail.test", "pw", "Ivy", 0, "1990-01-01");
        long jack = addUser("jack@mail.test", "pw", "Jack", 1, "1990-01-01");
        // Jack starts with 7 points and holds 2 after the first gift, which costs 5.
        ChatStubAccess.setPoints(server, jack, 7);
        logIn("jack@mail.test", "pw");
        ListView grid = giftGrid(user(ivy));
        // The first gift costs 5 points.
        pickFirstGift(grid);
        waitFor(() -> MeetApp.getInstance().getSessionState().getPoints() == 2);

        logIn("ivy@mail.test", "pw");
        MeetActivity home = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        menuLink(home, "meet24://gifts").performClick();
        ViewGiftsActivity gifts = Robolectric.buildActivity(ViewGiftsActivity.class,
                waitForStart(ViewGiftsActivity.class)).setup().get();
        ListView received = gifts.findViewById(R.id.grid);
        ListHandler<?> adapter = (ListHandler<?>) ((HeaderViewListAdapter) received.getAdapter()).getWrappedAdapter();
        waitFor(() -> adapter.getTotalCount() == 1);
        // The received gift's cell names the giver, and clicking it opens the gallery.
        View cell = ((ViewGroup) adapter.getView(0, null, received)).getChildAt(0);
        assertEquals("Jack", ((TextView) cell.findViewById(R.id.text)).getText().toString());
        cell.performClick();
        waitForStart(UsersGalleryActivity.class);

        // Now with 2 points the 5 points of the first gift are too many: the money screen is asked for.
        logIn("jack@mail.test", "pw");
        // These are the same steps as before, but with 2 points left the purchase does not go
        // through and MoneyActivity is started instead.
        pickFirstGift(giftGrid(user(ivy)));
        waitForStart(MoneyActivity.class);
    }

    @Test
    public void anUploadedPhotoFullScreenTakesACommentAndItsRemoval() throws Exception {
        long kate = addUser("kate@mail.test", "pw", "Kate", 0, "1990-01-01");
        addUser("leo@mail.test", "pw", "Leo", 1, "1990-01-01");
        logIn("kate@mail.test", "pw");
        ProfileTest.uploadThroughBackend(ProfileTest.png(0x2266aa));
        ProfileTest.uploadThroughBackend(ProfileTest.png(0xaa6622));
        logIn("leo@mail.test", "pw");
        // The adapter may be null until the tab loads, so the wait checks for it before counting.
        GridView photos = (GridView) tab(userScreen(user(kate), UserActivity.Tab.PHOTOS), UserActivity.Tab.PHOTOS);
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
        // The second photo, at index 1, is opened; the counts below show that the comment went to
        // that photo only.
        photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
        PhotoFullActivity full = Robolectric.buildActivity(PhotoFullActivity.class,
                waitForStart(PhotoFullActivity.class)).setup().get();
        layOut(full);
        currentCard(full.findViewById(R.id.pager)).findViewById(R.id.comments_btn).performClick();
        Intent comments = waitForStart(CommentsActivity.class);

        // The same Intent builds each CommentsActivity below, so the writing, reading and final
        // empty screens all refer to that photo.
        CommentsActivity writing = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
        type(writing, R.id.comment_edit, "Which beach is this?");
        writing.findViewById(R.id.send_btn).performClick();
        waitFor(() -> commentList(writing).getAdapter().getCount() == 1);
        // In a freshly loaded profile, photo 1 counts one comment and photo 0 none.
        List<Image> counted = loadedProfile(kate).getPhotos();
        assertEquals(1, counted.get(1).getNumComments());
        assertEquals(0, counted.get(0).getNumComments());

        CommentsActivity reading = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
        ListView list = commentList(reading);
        waitFor(() -> list.getAdapter().getCount() == 1);
        PhotoCommentItem item = (PhotoCommentItem) list.getAdapter().getView(0, null, list);
        assertEquals("Which beach is this?", ((TextView) item.findViewById(R.id.text)).getText().toString());
        item.getRemoveButton().performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);

        // A third screen built after the removal shows the empty view, so the server no longer
        // returns the comment.
        LoadingListLayout emptied = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get()
                .findViewById(R.id.list);
        waitFor(() -> emptied.getEmptyView().getVisibility() == View.VISIBLE);
    }

    @Test
    public void commentsLoadTwentyAPageAndOnlyTheWriterOrThePhotosOwnerRemovesOne() throws Exception {
        long mona = addUser("mona@mail.test", "pw", "Mona", 0, "1990-01-01");
        addUser("nick@mail.test", "pw", "Nick", 1, "1990-01-01");
        addUser("omar@mail.test", "pw", "Omar", 1, "1990-01-01");
        logIn("nick@mail.test", "pw");
        User user = loadedProfile(mona);
        // Nick opens the comments on Mona's first photo from a home screen, and the captured
        // Intent is reused for each user below.
        CommentsActivity.show(Robolectric.buildActivity(FlirtsActivity.class).setup().get(), user, user.getPhotos().get(0));
        Intent comments = waitForStart(CommentsActivity.class);
        CommentsActivity writing = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
        for (int i = 1; i <= 21; i++) {
            // A final copy of i for the lambda. Each send waits until the list shows the new
            // comment, so the 21 comments reach the server one after another.
            int written = i;
            type(writing, R.id.comment_edit, "Comment " + i);
            writing.findViewById(R.id.send_btn).performClick();
            waitFor(() -> commentList(writing).getAdapter().getCount() == written);
        }

        logIn("omar@mail.test", "pw");
        ListView others = commentList(Robolectric.buildActivity(CommentsActivity.class, comments).setup().get());
        waitFor(() -> others.getAdapter().getCount() == 20);
        // Comments come newest first: the first page holds Comment 21 down to Comment 2, so row 19
        // is Comment 2 and Comment 1 falls on page two.
        PhotoCommentItem last = (PhotoCommentItem) others.getAdapter().getView(19, null, others);
        assertEquals("Comment 2", ((TextView) last.findViewById(R.id.text)).getText().toString());
        // Omar neither wrote the comment nor owns the photo, so its remove button is hidden.
        assertEquals(View.GONE, last.getRemoveButton().getVisibility());
        // Drawing the last row above asks for the next page, which brings the count to 21.
        waitFor(() -> others.getAdapter().getCount() == 21);

        logIn("mona@mail.test", "pw");
        ListView own = commentList(Robolectric.buildActivity(CommentsActivity.class, comments).setup().get());
        waitFor(() -> own.getAdapter().getCount() == 20);
        ((PhotoCommentItem) own.getAdapter().getView(0, null, own)).getRemoveButton().performClick();
        waitFor(() -> own.getAdapter().getCount() == 19);
    }

    /**
     * The comments list sits inside a LoadingListLayout, and the rows are in its inner ListView.
     */
    static ListView commentList(CommentsActivity screen) {
        return ((LoadingListLayout) screen.findViewById(R.id.list)).getListView();
    }

    /** The grid of the give-gift tab of the user's screen, once loaded. */
    static ListView giftGrid(User user) {
        ListView grid = (ListView) tab(userScreen(user, UserActivity.Tab.GIVE_GIFT), UserActivity.Tab.GIVE_GIFT);
        // Unwraps the header adapter to the ListHandler and waits until at least one gift has
        // loaded.
        waitFor(() -> ((ListHandler<?>) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter()).getTotalCount() > 0);
        return grid;
    }

    /**
     * Clicks the first cell of row 0 and confirms the purchase dialog; idling the main looper runs
     * the posted work so that the point change or the money screen follows.
     */
    static void pickFirstGift(ListView grid) {
        ListHandler<?> adapter = (ListHandler<?>) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
        ((ViewGroup) adapter.getView(0, null, grid)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The side menu's link to the app link. */
    static View menuLink(MeetActivity screen, String href) {
        // Scans only the menu's direct children for a tag equal to href; a missing link fails the
        // test with an AssertionError.
        ViewGroup menu = screen.findViewById(R.id.menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (href.equals(menu.getChildAt(i).getTag())) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no link " + href);
    }

    /** The view of the user screen's tab. */
    static View tab(UserActivity screen, UserActivity.Tab tab) {
        // Idling first lets pending fragment transactions commit, so the tab's fragment, tagged
        // with the enum's name, can be found before its view is returned.
        ShadowLooper.idleMainLooper();
        return screen.getSupportFragmentManager().findFragmentByTag(tab.name()).getView();
    }

    /** The first view of the class in the tree. */
    static View find(View view, Class<?> type) {
        // The search is depth-first and pre-order: the view itself is tested before its children,
        // which are searched in order. It returns null when nothing in the tree matches.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user's profile as the user's screen loads it. */
    static User loadedProfile(long id) throws Exception {
        // Opens a user screen on the CHAT tab only to load the profile, and returns once the name
        // is non-empty; the returned User is the object the screen filled.
        User user = user(id);
        userScreen(user, UserActivity.Tab.CHAT);
        waitFor(() -> user.getName() != null && !user.getName().isEmpty());
        return user;
    }

    static void layOut(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Measures the whole window at exactly 480 by 800 and lays it out, so the pager pages get
        // the left edges that currentCard compares, with page 1 at 480.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The pager's page in view. */
    static View currentCard(ViewPager pager) {
        // The page in view is the child whose left edge equals the pager's scroll; after
        // setCurrentItem(1) on a 480-wide pager, that is the child at 480. If no child lines up,
        // the test fails with an AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page in view");
    }

    /** A user known only by id, as a link names one. */
    static User user(long id) throws Exception {
        // Only @userId is set, so the name stays unset until a screen loads the profile into this
        // object.
        User user = new User();
        user.fromJson(new JSONObject("{\"@userId\":" + id + "}"));
        return user;
    }

    static UserActivity userScreen(User user, UserActivity.Tab tab) {
        // Starts the user screen from a freshly built FlirtsActivity, then builds it from the
        // captured Intent so that it carries the user and the tab.
        UserActivity.show(Robolectric.buildActivity(FlirtsActivity.class).setup().get(), user, tab, false);
        Intent intent = waitForStart(UserActivity.class);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }
}
