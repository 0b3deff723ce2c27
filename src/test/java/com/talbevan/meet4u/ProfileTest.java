package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talbevan.android.meetserver.PhotoPathException;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;

/** The user's own profile: its fields, its photos, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends MeetServerTestBase {

    @Test
    public void theEditedFieldsAreSavedWhenTheScreenIsLeft() {
        // The login is kept so the same user can log in again after the screen is gone.
        String login = logInNew("Ann");
        ActivityController<ProfileActivity> controller = open();
        ProfileActivity profile = controller.get();
        // Edits are made only after the loading view hides, so the loaded profile is already on
        // screen when the fields are typed into.
        waitFor(() -> profile.findViewById(R.id.loading).getVisibility() == View.GONE);
        type(profile, R.id.name_edit, "Anna");
        type(profile, R.id.height_edit, "172");
        type(profile, R.id.status_edit, "Out for a walk");
        profile.findViewById(R.id.date_edit).performClick();
        waitFor(() -> dialog(profile, "datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) dialog(profile, "datePicker").getDialog();
        // DatePicker months count from zero, so month 4 is May and the field reads 1985-05-06.
        picker.updateDate(1985, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(profile, R.id.date_edit).equals("1985-05-06"));
        // Ticks the "Sometimes" option inside the details table, found by its shown text.
        find(profile.findViewById(R.id.details_table), "Sometimes").performClick();
        // Taking the screen through pause, stop and destroy is what leaves it, and leaving is when
        // the edits are saved.
        controller.pause().stop().destroy();

        // A new login and a fresh screen make every assertion below read the values back through a
        // new load rather than from the old views.
        logIn(login, "pw");
        ProfileActivity reopened = open().get();
        waitFor(() -> reopened.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("Anna", text(reopened, R.id.name_edit));
        assertEquals("172", text(reopened, R.id.height_edit));
        assertEquals("Out for a walk", text(reopened, R.id.status_edit));
        assertEquals("1985-05-06", text(reopened, R.id.date_edit));
        assertTrue(((CompoundButton) find(reopened.findViewById(R.id.details_table), "Sometimes")).isChecked());
        // The neighbouring "No" option is not checked as well, so picking one option replaced the
        // other.
        assertFalse(((CompoundButton) find(reopened.findViewById(R.id.details_table), "No")).isChecked());
    }

    @Test
    public void aProfileOpenedAgainShowsEachFieldOnce() {
        logInNew("Hope");
        ProfileActivity first = open().get();
        waitFor(() -> first.findViewById(R.id.loading).getVisibility() == View.GONE);
        User loaded = MeetApp.getInstance().getSessionState().getUser();
        ProfileActivity again = open().get();
        // Waits by identity for the User object the second screen's load puts in the session, so
        // the table below has been filled after that load.
        waitFor(() -> MeetApp.getInstance().getSessionState().getUser() != loaded);
        // The table still has the child count of a single load, so loading again replaced the rows
        // instead of adding to them.
        assertEquals(4, ((ViewGroup) again.findViewById(R.id.details_table)).getChildCount());
    }

    @Test
    public void anUploadedPictureIsListedAndShownToOthers() throws Exception {
        logInNew("Beth");
        long me = MeetApp.getInstance().getSessionState().getUser().getId();
        ActivityController<ProfileActivity> controller = open();
        byte[] picture = png(0x3366cc);
        upload(controller, picture, R.string.on_moderation);

        ProfileActivity reopened = open().get();
        // The user's generated picture has the user's own id, so a single photo with any other id
        // means the upload has taken its place.
        waitFor(() -> photos(reopened).size() == 1 && photos(reopened).get(0).getId() != me);
        String url = photos(reopened).get(0).getSmallUrl();

        // A second user with gender 1, unlike Beth's default 0, whose Flirts grid lists Beth.
        logInNew("Carl", 1);
        FlirtsActivity flirts = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        ListView grid = flirts.findViewById(R.id.grid);
        // The grid's adapter is wrapped for its header views, so the user adapter is taken out of
        // the wrapper.
        UserGridAdapter adapter = (UserGridAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
        waitFor(() -> adapter.getTotalCount() > 0);
        User card = null;
        // Each row view holds several UserGridItem cells; the loop keeps the cell whose user id is
        // Beth's.
        for (int row = 0; row < adapter.getCount(); row++) {
            ViewGroup cells = (ViewGroup) adapter.getView(row, null, grid);
            for (int i = 0; i < cells.getChildCount(); i++) {
                User user = ((UserGridItem) cells.getChildAt(i)).getUser();
                card = user.getId() == me ? user : card;
            }
        }
        assertEquals(url, card.getAvatarUrl());
        // The address serves back the very bytes that were uploaded.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void theSamePictureAgainIsADuplicate() throws Exception {
        logInNew("Dora");
        // A second cookie beside the session's goes with the uploads too.
        ((CookieManager) MeetApp.getBackend().getHttpClient().getCookieHandler()).getCookieStore()
                .add(URI.create(server.url()), new HttpCookie("theme", "dark"));
        ActivityController<ProfileActivity> controller = open();
        byte[] picture = png(0xcc3366);
        upload(controller, picture, R.string.on_moderation);
        // The same bytes make the same content address and the same file, and the item this time
        // shows the duplicate text.
        upload(controller, picture, R.string.on_duplicate);
    }

    @Test
    public void aPictureWhoseSendingBreaksOffIsNoLongerShownUploading() throws Exception {
        logInNew("Hana");
        // A stream whose first read throws, so the upload fails part way through sending.
        ListView list = upload(open(), png(0x336699), () -> new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // The first row of the list holds the upload's item while it runs, and it ends up with no
        // children.
        waitFor(() -> ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildCount() == 0);
    }

    @Test
    public void anotherPhotoBecomesTheMainOne() throws Exception {
        logInNew("Eve");
        ActivityController<ProfileActivity> controller = open();
        upload(controller, png(0x33cc66), R.string.on_moderation);
        upload(controller, png(0x66cc33), R.string.on_moderation);
        ProfileActivity profile = open().get();
        // A fresh screen lists both uploads; the first in the list is the main photo.
        waitFor(() -> photos(profile).size() == 2);
        Image second = photos(profile).get(1);

        editPhoto(profile, 1, R.id.set_main_btn);
        // The photo tapped at index 1 has moved to the front of the list.
        waitFor(() -> photos(profile).get(0).getId() == second.getId());
        // The session user's avatar follows the new main photo.
        assertEquals(second.getSmallUrl(), MeetApp.getInstance().getSessionState().getUser().getAvatarUrl());
    }

    @Test
    public void aRemovedPhotoLeavesTheList() throws Exception {
        logInNew("Fay");
        long me = MeetApp.getInstance().getSessionState().getUser().getId();
        ActivityController<ProfileActivity> controller = open();
        upload(controller, png(0x999933), R.string.on_moderation);
        ProfileActivity profile = open().get();
        waitFor(() -> photos(profile).size() == 1 && photos(profile).get(0).getId() != me);

        editPhoto(profile, 0, R.id.remove_btn);
        // The generated picture stands in again.
        waitFor(() -> photos(profile).size() == 1 && photos(profile).get(0).getId() == me);
    }

    @Test
    public void theSideMenuOpensTheProfile() {
        logInNew("Iris");
        FlirtsActivity home = Robolectric.buildActivity(FlirtsActivity.class).setup().get();
        // The side menu's profile entry is found by its tag, and clicking it has to start
        // ProfileActivity.
        home.getWindow().getDecorView().findViewWithTag("meet24://profile").performClick();
        waitForStart(ProfileActivity.class);
    }

    @Test
    public void loggingOutForgetsTheLoginAndTheNextStartAsksForIt() {
        logInNew("Gail");
        ProfileActivity profile = open().get();
        profile.findViewById(R.id.menu_logout).performClick();
        waitForStart(LogRegActivity.class);
        assertTrue(profile.isFinishing());
        // The saved login is gone, so nothing can log in on its own.
        assertNull(MeetApp.getInstance().loadLogin());

        // A fresh start from the logo screen goes to the login and registration screen.
        Robolectric.buildActivity(LogoActivity.class).setup();
        waitForStart(LogRegActivity.class);
    }

    private static String logInNew(String name) {
        // Gender 0 unless a test needs the other one.
        return logInNew(name, 0);
    }

    private static String logInNew(String name, int gender) {
        // The nanosecond clock makes each address new, so users from other tests on the same
        // server never clash; for example "ann" plus the clock plus "@mail.test".
        String login = name.toLowerCase() + System.nanoTime() + "@mail.test";
        // Every test user has the password "pw" and the same birthday.
        addUser(login, "pw", name, gender, "1990-01-01");
        logIn(login, "pw");
        return login;
    }

    private static ActivityController<ProfileActivity> open() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and it has begun loading.
        return Robolectric.buildActivity(ProfileActivity.class).setup();
    }

    /**
     * A 5 by 7 PNG with only the pixel at 0,0 set, so each colour gives different bytes, a
     * different hash and a different address in upload(); 0x33cc66 and 0x66cc33 are two separate
     * pictures.
     */
    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(5, 7, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Uploads the picture as the overload below does, and waits until its item shows the text. */
    private static void upload(ActivityController<ProfileActivity> controller, byte[] picture, int shown) {
        ListView list = upload(controller, picture, () -> new ByteArrayInputStream(picture));
        // Waits until some view in the list's first row shows the string resource given, such as
        // the moderation text.
        waitFor(() -> find(list.getAdapter().getView(0, null, list), controller.get().getString(shown)) != null);
    }

    /**
     * Adds the picture through the add-photo dialog, the gallery handing it back as a content
     * address that reads as the stream, and returns the list of photos.
     */
    private static ListView upload(ActivityController<ProfileActivity> controller, byte[] picture, Supplier<InputStream> stream) {
        ProfileActivity profile = controller.get();
        // The address comes from the bytes' hash, so equal pictures share an address and different
        // ones do not.
        Uri uri = Uri.parse("content://gallery.test/pictures/" + Arrays.hashCode(picture));
        // The screen and the upload read it through the resolvers of the screen and of the app.
        for (ContentResolver resolver : List.of(profile.getContentResolver(), MeetApp.getInstance().getContentResolver())) {
            shadowOf(resolver).registerInputStreamSupplier(uri, stream);
            // Answers the query for the picture's name, type and size.
            shadowOf(resolver).setCursor(uri, new PictureRow(picture.length));
        }
        profile.findViewById(R.id.photos_frame).findViewById(R.id.add_photo_btn).performClick();
        waitFor(() -> dialog(profile, "addPhoto") != null);
        android.app.Dialog dialog = dialog(profile, "addPhoto").getDialog();
        dialog.findViewById(R.id.gallery_btn).performClick();
        // The gallery button only asks to pick a picture; the intent is taken from the shadow
        // instead of opening anything.
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The screen is paused while it gets the gallery's result and resumed after, the order a
        // real return from the gallery has.
        controller.pause();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        dialog.findViewById(R.id.upload_btn).performClick();
        // Callers wait on this list for the upload's item.
        return profile.findViewById(R.id.list);
    }

    /** Uploads the picture through the app's Backend, as the gallery hands it over, and waits for the answer. */
    static void uploadThroughBackend(byte[] picture) {
        // The same address scheme as upload(), but only the app's resolver is set up, since only
        // the Backend reads it.
        Uri uri = Uri.parse("content://gallery.test/pictures/" + Arrays.hashCode(picture));
        ContentResolver resolver = MeetApp.getInstance().getContentResolver();
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        shadowOf(resolver).setCursor(uri, new PictureRow(picture.length));
        call(l -> {
            try {
                MeetApp.getBackend().sendPhotoUploadCommand(uri, resolver, l);
            } catch (PhotoPathException e) {
                // The lambda cannot throw a checked exception, so a path failure fails the test as
                // an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    /** The media store's row of a picked picture, in the columns asked for. */
    static class PictureRow extends BaseCursor {
        /**
         * The size reported for the SIZE column, the length of the picture's bytes.
         */
        private final int size;
        private List<String> columns;

        PictureRow(int size) {
            this.size = size;
        }

        @Override
        public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Keeps the projection asked for, so column indexes follow the query's own order.
            columns = Arrays.asList(projection);
        }

        @Override
        public boolean moveToFirst() {
            // The cursor always has exactly one row.
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            // A column the query did not ask for gives -1.
            return columns.indexOf(column);
        }

        @Override
        public String getString(int index) {
            // Only the name and type columns have strings; every other column reads null.
            return columns.get(index).equals(MediaStore.MediaColumns.DISPLAY_NAME) ? "picked.png"
                    : columns.get(index).equals(MediaStore.MediaColumns.MIME_TYPE) ? "image/png" : null;
        }

        @Override
        public int getInt(int index) {
            // Only the size column has a number; every other column reads 0.
            return columns.get(index).equals(MediaStore.MediaColumns.SIZE) ? size : 0;
        }

        @Override
        public void close() {
        }
    }

    /** Opens the edit dialog of the photo in the list and taps the button. */
    private static void editPhoto(ProfileActivity profile, int position, int button) {
        ListView list = profile.findViewById(R.id.list);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // The row is built from the wrapped adapter, so the position counts photos only and skips
        // the header views.
        View row = adapter.getWrappedAdapter().getView(position, null, list);
        row.findViewById(R.id.edit_btn).performClick();
        waitFor(() -> dialog(profile, "editPhoto") != null);
        dialog(profile, "editPhoto").getDialog().findViewById(button).performClick();
    }

    /**
     * Copies the photo adapter's items in list order, the main photo first.
     */
    private static List<Image> photos(ProfileActivity profile) {
        ListView list = profile.findViewById(R.id.list);
        EditPhotosFragment.PhotosAdapter adapter = (EditPhotosFragment.PhotosAdapter)
                ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Image> photos = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            photos.add(adapter.getItem(i));
        }
        return photos;
    }

    private static DialogFragment dialog(ProfileActivity profile, String tag) {
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null until the fragment exists and its dialog is on screen, so waitFor on a
        // non-null result waits out the fragment transaction.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** The view under root that shows the text, or null. */
    private static View find(View root, String text) {
        // Searches depth first and returns the first view whose whole text is equal.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
