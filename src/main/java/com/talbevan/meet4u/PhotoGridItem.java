/*
 * Grid cell for one Image of a contact. findViews runs after inflation and setContact before
 * setViews; setViews puts in the contact's gender picture and then starts loading the image's
 * small URL.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

/**
 * A photo's thumbnail, with the gender's picture until it loads.
 */
public class PhotoGridItem extends FrameLayout {

    private ImageView photoView;
    private User contact;

    public PhotoGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void findViews() {
        photoView = FindView.id(this, R.id.photo);
    }

    public void setContact(User contact) {
        this.contact = contact;
    }

    public void setViews(Image image, int position) {
        // Reset first, so a reused cell drops the photo it showed before.
        contact.getGender().setAvatar(photoView);
        General.tryDownloadImage(photoView, image.getSmallUrl());
    }
}
