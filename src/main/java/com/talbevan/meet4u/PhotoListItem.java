/*
 * Row for one of the user's images, bound like the grid cell: findViews after inflation,
 * setContact before setViews. The edit button carries its row's Image as its tag, so one listener
 * set through setOnEditClickListener can tell which photo was tapped.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

/**
 * A row of the user's own photos: the photo, with the gender's picture until it loads, and the
 * button that edits it.
 */
public class PhotoListItem extends LinearLayout {

    private ImageView photoView;
    private View editButton;
    private User contact;

    public PhotoListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void findViews() {
        photoView = FindView.id(this, R.id.photo);
        editButton = FindView.id(this, R.id.edit_btn);
    }

    public void setContact(User contact) {
        this.contact = contact;
    }

    public void setOnEditClickListener(View.OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    public void setViews(Image image, int position) {
        // The tag is set on every bind, so a reused row's button never points at the photo it
        // showed before.
        editButton.setTag(image);
        contact.getGender().setAvatar(photoView);
        General.tryDownloadImage(photoView, image.getSmallUrl());
    }
}
