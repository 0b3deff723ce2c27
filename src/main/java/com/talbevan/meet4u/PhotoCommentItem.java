/*
 * Binds one PhotoComment into a list row. findViews must run once after inflation. setUser and
 * setPhotoOwner must both be called before setViews, which reads both users' ids to decide on the
 * remove button. getRemoveButton lets the list attach its own click handling to that button.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.PhotoComment;
import com.talbevan.android.meetserver.models.User;

/**
 * A comment on a photo: its writer's avatar and name, the text and when it was written; the remove
 * button shows for the viewer's own comment and on the viewer's own photo.
 */
public class PhotoCommentItem extends LinearLayout {

    private ImageView avatarView;
    private TextView nameView;
    private TextView textView;
    private TextView timeView;
    private View removeButton;
    private User user;
    private User photoOwner;

    public PhotoCommentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void findViews() {
        avatarView = FindView.id(this, R.id.avatar);
        nameView = FindView.id(this, R.id.name);
        textView = FindView.id(this, R.id.text);
        timeView = FindView.id(this, R.id.time);
        removeButton = FindView.id(this, R.id.remove_btn);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setPhotoOwner(User photoOwner) {
        this.photoOwner = photoOwner;
    }

    public View getRemoveButton() {
        return removeButton;
    }

    public void setViews(PhotoComment comment, int position) {
        User author = comment.getUser();
        // The gender's default picture goes in first, so a reused row does not keep the previous
        // author's avatar while the new one loads.
        author.getGender().setAvatar(avatarView);
        General.tryDownloadImage(avatarView, author.getAvatarUrl());
        nameView.setText(author.getName());
        textView.setText(comment.getText());
        // A comment without a time shows empty text instead of going through formatElapsed.
        timeView.setText(comment.getTime() == null ? null : MeetApp.getInstance().formatElapsed(comment.getTime()));
        // Ids are compared as numbers. For example, viewer 7 looking at owner 7's photo may remove
        // anyone's comment there, but elsewhere only their own.
        boolean removable = author.getId() == user.getId() || photoOwner.getId() == user.getId();
        removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
    }
}
