/*
 * show stores the user among the app state's contacts and passes only its id and the start
 * position. onCreate uses them to look the user up again. The pager and the thumbnail gallery both
 * take that user. A gallery tap moves the pager, and a page change highlights and selects the
 * matching thumbnail.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Gallery;

import androidx.viewpager.widget.ViewPager;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.IntBundleParam;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

/**
 * A user's photos full screen, one a page, over a strip of their thumbnails that follows the pager;
 * a tap on a thumbnail pages to it.
 */
public class PhotoFullActivity extends MeetActivity {

    private static final LongBundleParam contactId = new LongBundleParam("contactId");
    private static final IntBundleParam startPosition = new IntBundleParam("position");

    /**
     * @param image the photo at the position, which the pager opens on
     */
    public static void show(Context context, User user, Image image, int position) {
        // onCreate finds the user by id in the app state, so it has to be added there before the
        // activity starts.
        MeetApp.getInstance().getAppState().addContact(user);
        Intent intent = new Intent(context, PhotoFullActivity.class);
        contactId.put(intent, user.getId());
        startPosition.put(intent, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_full_activity);
        User user = MeetApp.getInstance().getAppState().getContactById(contactId.get(getIntent()));
        final ViewPager pager = FindView.id(this, R.id.pager);
        final Gallery gallery = FindView.id(this, R.id.gallery);
        final ImageGalleryAdapter galleryAdapter = new ImageGalleryAdapter(user, getLayoutInflater());
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemClickListener((parent, view, position, id) -> pager.setCurrentItem(position));
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), user));
        ViewPager.OnPageChangeListener syncGallery = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                galleryAdapter.highlight(position);
                gallery.setSelection(position);
            }
        };
        // Jumps straight to the start page, without animation.
        pager.setCurrentItem(startPosition.get(getIntent()), false);
        // Called by hand because the listener is not yet attached, and a start at page 0 would
        // fire no change at all. Attaching the listener only afterwards keeps the sync from
        // running twice.
        syncGallery.onPageSelected(pager.getCurrentItem());
        pager.addOnPageChangeListener(syncGallery);
    }
}
