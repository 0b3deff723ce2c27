/*
 * Binds one feed event to a row. findViews caches the child views once, and setViews then fills
 * them for each event. It picks the text by the first event kind that matches, and shows the
 * picture view only when the event carries a photo or gift URL.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.list.ViewHolder;
import com.talbevan.android.meetserver.models.BuzzEvent;
import com.talbevan.android.meetserver.models.User;

/**
 * A news feed row: who, what they did (registered, changed the status, added photos, sent gifts,
 * took the first place of look-at-me) and when, with the first added photo or sent gift.
 */
public class BuzzItem extends LinearLayout implements ViewHolder<BuzzEvent> {

    private ImageView avatarView;
    private TextView nameView;
    private TextView textView;
    private TextView dateView;
    private ImageView pictureView;

    public BuzzItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void findViews() {
        avatarView = FindView.id(this, R.id.avatar);
        nameView = FindView.id(this, R.id.name);
        textView = FindView.id(this, R.id.text);
        dateView = FindView.id(this, R.id.date);
        pictureView = FindView.id(this, R.id.photo);
    }

    @Override
    public void setViews(BuzzEvent event, int position) {
        User user = event.getUser();
        // The gender's placeholder is set before the download starts, so the view never keeps the
        // previous event's avatar while it waits.
        user.getGender().setAvatar(avatarView);
        General.tryDownloadImage(avatarView, user.getAvatarUrl(), true);
        nameView.setText(getResources().getString(R.string.name_age, user.getName(), user.getAge()));
        // No date gives an empty text, so a reused row does not keep an old date.
        dateView.setText(event.getDate() == null ? "" : MeetApp.getInstance().formatElapsed(event.getDate()));
        // Stays null for status, leader and registration events, so the picture view is hidden for
        // them below.
        String picture = null;
        // The checks run in this order, so an event that matches several kinds takes the first
        // one; any kind not listed counts as a registration.
        if (event.isChangeStatusEvent()) {
            textView.setText(getResources().getString(R.string.buzz_status, event.getStatus()));
        } else if (event.isAddPhotoEvent()) {
            textView.setText(R.string.buzz_photo);
            // An empty photo list leaves the picture hidden instead of failing on get(0).
            picture = event.getPhotos().isEmpty() ? null : event.getPhotos().get(0).getSmallUrl();
        } else if (event.isSentGiftEvent()) {
            textView.setText(R.string.buzz_gift);
            picture = event.getGifts().isEmpty() ? null : event.getGifts().get(0).getSmallUrl();
        } else if (event.isLookAtMeLeaderEvent()) {
            textView.setText(R.string.buzz_look_at_me_leader);
        } else {
            textView.setText(R.string.buzz_reg);
        }
        pictureView.setVisibility(picture == null ? View.GONE : View.VISIBLE);
        if (picture != null) {
            General.tryDownloadImage(pictureView, picture, true);
        }
    }
}
