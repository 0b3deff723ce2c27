/*
 * Shows one featured user in a list cell: findViews binds the image and text children once, and
 * setViews then fills them for each user, with the gender's big placeholder avatar, the download
 * of the big avatar and the name and age through the name_age string.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.User;

/**
 * A featured user's cell: the avatar, which LookAtMeAdapter sizes, and the name and age.
 */
public class LookAtMeItem extends LinearLayout {

    private ImageView avatarView;
    private TextView nameView;

    public LookAtMeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the layout's children exist and before setViews or getAvatarView, which read
     * the fields set here.
     */
    public void findViews() {
        avatarView = FindView.id(this, R.id.avatar);
        nameView = FindView.id(this, R.id.name);
    }

    public void setViews(User user, int position) {
        // The gender's placeholder is set first, and then the download of the big avatar is
        // started for the same view.
        user.getGender().setBigAvatar(avatarView);
        General.tryDownloadImage(avatarView, user.getBigAvatarUrl(), true);
        nameView.setText(getResources().getString(R.string.name_age, user.getName(), user.getAge()));
    }

    public View getAvatarView() {
        return avatarView;
    }
}
