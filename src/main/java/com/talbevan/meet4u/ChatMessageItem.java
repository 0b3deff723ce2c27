/*
 * Lays out one chat message. findViews must run before setUser, setContact and setViews, which
 * write into the cached views. setContact must also come before setViews for a proposed gift,
 * whose text uses the contact's name. setViews sets side, text, picture, wish icon and date on
 * every call, so a reused row keeps nothing from its last message. The getters expose inner views
 * to the code that fills the list.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.Message;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;

/**
 * One row of a chat: the contact's avatar on the left of an incoming message, the own one on the
 * right of an outgoing one, and the message: its text with smiles, a gift, a wink, a wish, an
 * attached photo, audio or video, a proposed gift with its send button, and the read status.
 */
public class ChatMessageItem extends LinearLayout {

    /**
     * Kept only for the name in the proposed-gift text.
     */
    private User contact;
    private ImageView avatarLeft;
    private ImageView avatarRight;
    private View messageGroup;
    private TextView textView;
    private ImageView imageView;
    private TextView dateView;
    private Button checkReadButton;
    private TextView checkReadStatus;
    private View sendGiftButton;

    public ChatMessageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void findViews() {
        avatarLeft = FindView.id(this, R.id.avatar_left);
        avatarRight = FindView.id(this, R.id.avatar_right);
        messageGroup = FindView.id(this, R.id.message_group);
        textView = FindView.id(this, R.id.text);
        imageView = FindView.id(this, R.id.image);
        dateView = FindView.id(this, R.id.date);
        checkReadButton = FindView.id(this, R.id.check_read_btn);
        checkReadStatus = FindView.id(this, R.id.check_read_status);
        sendGiftButton = FindView.id(this, R.id.send_gift_btn);
    }

    public void setUser(User user) {
        user.getGender().setAvatar(avatarRight);
        General.tryDownloadImage(avatarRight, user.getAvatarUrl(), true);
    }

    public void setContact(User contact) {
        this.contact = contact;
        contact.getGender().setAvatar(avatarLeft);
        General.tryDownloadImage(avatarLeft, contact.getAvatarUrl(), true);
    }

    public void setViews(Message message, int position) {
        boolean incoming = message.isIncomming();
        // Incoming rows sit at the start with the left avatar; outgoing rows sit at the end with
        // the right one.
        setGravity(incoming ? Gravity.START : Gravity.END);
        avatarLeft.setVisibility(incoming ? View.VISIBLE : View.GONE);
        avatarRight.setVisibility(incoming ? View.GONE : View.VISIBLE);
        sendGiftButton.setVisibility(message.isProposeGift() ? View.VISIBLE : View.GONE);

        // The first kind that matches replaces the message's own text, so a wink, audio or video
        // wins over an attached file, and a gift keeps its own text.
        String text = message.getText();
        if (message.isWink()) {
            text = getResources().getString(R.string.wink);
        } else if (message.isAudio()) {
            text = getResources().getString(R.string.audio_message);
        } else if (message.isVideo()) {
            text = getResources().getString(R.string.video_message);
        } else if (message.isProposeGift()) {
            text = getResources().getString(R.string.propose_gift, contact.getName());
        } else if (message.getAttachedFile() != null && incoming && !message.isGift()) {
            // A photo from the contact is private: it opens only after the warning.
            text = getResources().getString(R.string.private_photo);
        }
        // Null text is shown as empty and hides the view; an empty string also hides it.
        textView.setText(text == null ? "" : SmilesHandler.replaceSmiles(text, getContext()));
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);

        // Cleared first, so a reused row does not keep an earlier picture or wish icon.
        imageView.setImageDrawable(null);
        Image image = message.getAttachedFile();
        // A proposed gift uses the gift's picture. Otherwise an incoming photo that is not a gift
        // gets no URL, so a private photo shows here only as its label.
        String imageUrl = message.isProposeGift() ? message.getProposeGift().getSmallUrl()
                : image == null || (incoming && !message.isGift()) ? null : image.getSmallUrl();
        // The wish flags are checked in this order, so a message with several shows only the
        // first.
        Wish.Type wish = message.isWishEat() ? Wish.Type.EAT : message.isWishMusic() ? Wish.Type.MUSIC
                : message.isWishMovie() ? Wish.Type.MOVIE : message.isWishDrink() ? Wish.Type.DRINK
                : message.isWishWalk() ? Wish.Type.WALK : null;
        if (wish != null) {
            imageView.setImageResource(wish.getDrawableResId());
        }
        General.tryDownloadImage(imageView, imageUrl);
        // The image view shows when there is a URL, a wish icon, or both.
        imageView.setVisibility(imageUrl != null || wish != null ? View.VISIBLE : View.GONE);

        // A failed send shows the not-sent label in place of the date.
        if (message.isError()) {
            dateView.setText(R.string.not_sent);
        } else {
            dateView.setText(message.getDate() == null ? "" : DateUtils.formatDateTime(getContext(),
                    message.getDate().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
        }
    }

    public View getMessageGroup() {
        return messageGroup;
    }

    public Button getCheckReadButton() {
        return checkReadButton;
    }

    public View getAvatarLeft() {
        return avatarLeft;
    }

    public TextView getCheckReadStatus() {
        return checkReadStatus;
    }

    public View getSendGiftButton() {
        return sendGiftButton;
    }
}
