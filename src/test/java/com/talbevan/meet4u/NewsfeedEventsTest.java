package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.list.LoadingListLayout;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The news feed shows another user's status change and added photo. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedEventsTest extends MeetServerTestBase {

    @Test
    public void afterAnotherUserChangesStatusAndAddsAPhotoTheFeedShowsBoth() throws Exception {
        addUser("status@mail.test", "pw", "Status", 0, "1990-01-01");
        addUser("viewer@mail.test", "pw", "Viewer", 1, "1990-01-01");
        logIn("status@mail.test", "pw");
        Backend backend = MeetApp.getBackend();
        AtomicInteger answered = new AtomicInteger();
        EmptyHttpCommandListener counting = new EmptyHttpCommandListener() {
            @Override
            public void onResponse(HttpCommand request, Response response) {
                answered.incrementAndGet();
            }
        };
        backend.sendEditProfileCommand(null, null, null, "Out tonight", null, counting);
        waitFor(() -> answered.get() == 1);
        byte[] picture = ProfileTest.png(0x3399ff);
        Uri uri = Uri.parse("content://gallery.test/pictures/feed");
        ContentResolver resolver = MeetApp.getInstance().getContentResolver();
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        shadowOf(resolver).setCursor(uri, new ProfileTest.PictureRow(picture.length));
        backend.sendPhotoUploadCommand(uri, resolver, counting);
        waitFor(() -> answered.get() == 2);
        logIn("viewer@mail.test", "pw");

        NewsfeedActivity feed = Robolectric.buildActivity(NewsfeedActivity.class).setup().get();
        ListView list = ((LoadingListLayout) feed.findViewById(R.id.list_layout)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 3);
        View photo = list.getAdapter().getView(0, null, list);
        assertEquals(feed.getString(R.string.buzz_photo), ((TextView) photo.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.photo).getVisibility());
        View status = list.getAdapter().getView(1, null, list);
        assertEquals(feed.getString(R.string.buzz_status, "Out tonight"),
                ((TextView) status.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, status.findViewById(R.id.photo).getVisibility());
    }
}
