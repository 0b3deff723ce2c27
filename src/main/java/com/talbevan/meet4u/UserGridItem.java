/*
 * Binds one user to a grid cell. findViews caches the avatar and name views once, then setViews
 * fills them for each user and keeps that user for getUser and for the avatar view's callers.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.User;

/**
 * A cell of the user grid: the avatar, with the gender's picture until it loads, and the name and
 * age.
 */
public class UserGridItem extends LinearLayout {

    private ImageView avatarView;
    private TextView nameView;
    private User user;

    public UserGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before setViews or getAvatarView, because both read the fields set here.
     */
    public void findViews() {
        avatarView = FindView.id(this, R.id.avatar);
        nameView = FindView.id(this, R.id.name);
    }

    public void setViews(User user, int position) {
        this.user = user;
        // The gender's picture goes in first, so the cell shows it rather than a previous user's
        // picture until the download replaces it.
        user.getGender().setAvatar(avatarView);
        General.tryDownloadImage(avatarView, user.getAvatarUrl(), true);
        nameView.setText(getResources().getString(R.string.name_age, user.getName(), user.getAge()));
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public User getUser() {
        return user;
    }
}
