/*
 * Binds one wish to a list row. findViews caches the avatar, text and timer views; setViews then
 * fills them from the wish's owner and type on every bind, so findViews has to run first.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.list.ViewHolder;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;

/**
 * A wish around: its owner's avatar, name and wish, and the time left.
 */
public class WishItem extends LinearLayout implements ViewHolder<Wish> {

    private ImageView avatarView;
    private TextView textView;
    private WishTimerView timerView;

    public WishItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void findViews() {
        avatarView = FindView.id(this, R.id.avatar);
        textView = FindView.id(this, R.id.text);
        timerView = FindView.id(this, R.id.wish_timer);
    }

    @Override
    public void setViews(Wish wish, int position) {
        User owner = wish.getOwner();
        // The gender's picture is set first, so it shows until the owner's avatar download
        // replaces it.
        owner.getGender().setAvatar(avatarView);
        General.tryDownloadImage(avatarView, owner.getAvatarUrl(), true);
        // The text combines the owner's name with the type's own string through the wish_item
        // format.
        textView.setText(getResources().getString(R.string.wish_item, owner.getName(),
                getResources().getString(wish.getType().getStringResId())));
        // start removes any tick still pending for the previous wish, so a reused row counts down
        // only the wish bound now.
        timerView.start(wish, MeetApp.getInstance().getSessionState());
    }
}
