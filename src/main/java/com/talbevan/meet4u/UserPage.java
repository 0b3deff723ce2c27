/*
 * Wraps the views of one user's profile page under a given root. initViews must run first, since
 * fillViews and the update methods use the view fields it sets. fillViews shows the avatar, photo
 * count, photos button, VIP and premium marks, status and like button for a user. clear unhooks
 * the avatar drawable and empties the root when the page is dropped.
 */
package com.talbevan.meet4u;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.imagecache.CacheManager;
import com.talbevan.android.imagecache.CachedBitmapDrawable;
import com.talbevan.android.meetserver.models.User;

public class UserPage {
	private ImageView avatarView;
	private Button chatButton;
	private Button giveGiftButton;
	private Button infoButton;
	private Button likeButton;
	private TextView numPhotosView;
	private Button photosButton;
	private View premiumButton;
	private final ViewGroup root;
	private TextView statusView;

	private View vipButton;

	public UserPage(ViewGroup pageRoot) {
		this.root = pageRoot;
	}

	/**
	 * Uses the best avatar already in the cache. If the big avatar is cached, it is shown and
	 * nothing is downloaded. Otherwise, if the small avatar is cached, it is shown and the big one
	 * is requested for the same view. Otherwise the gender placeholder is set and the big one is
	 * requested. For example, a user with only the small avatar cached sees it at once while the
	 * big one is fetched.
	 */
	private void initAvatar(User contact) {
		CacheManager cacheManager = MeetApp.getCacheManager();
		String bigAvatarUrl = contact.getBigAvatarUrl();
		String avatarUrl = contact.getAvatarUrl();
		if (!TextUtils.isEmpty(bigAvatarUrl)) {
			CachedBitmapDrawable drawable = cacheManager
					.getDrawable(bigAvatarUrl);
			if (drawable != null) {
				General.setBitmap(avatarView, drawable);
				return;
			}
		}
		if (!TextUtils.isEmpty(avatarUrl)) {
			CachedBitmapDrawable drawable = cacheManager.getDrawable(avatarUrl);
			if (drawable != null) {
				General.setBitmap(avatarView, drawable);
				General.tryDownloadImage(avatarView, bigAvatarUrl);
				return;
			}
		}
		contact.getGender().setBigAvatar(avatarView);
		General.tryDownloadImage(avatarView, bigAvatarUrl);
	}

	/**
	 * Clears the cached drawable's callback and removes the drawable from the avatar view before
	 * the page's views are removed; needs initViews to have run.
	 */
	public void clear() {
		Drawable drawable = avatarView.getDrawable();
		if (drawable instanceof CachedBitmapDrawable) {
			((CachedBitmapDrawable) drawable).setDrawableCallback(null);
		}
		avatarView.setImageDrawable(null);
		root.removeAllViews();
	}

	public void fillViews(User contact) {
		initAvatar(contact);
		MeetActivity.setLimitedNumberText(numPhotosView, contact.getPhotosCount());
		// Without photos, the button is disabled and its bottom drawable uses the stub instead of
		// the triangle.
		if (contact.getPhotosCount() > 0) {
			photosButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_photos_btn_selector, 0,
					R.drawable.ng_white_triangle_selector);
			photosButton.setEnabled(true);
		} else {
			photosButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_photos_btn_selector, 0,
					R.drawable.ng_white_triangle_stub);
			photosButton.setEnabled(false);
		}

		updateVip(contact.isVip());
		updatePremium(contact.isPremium());
		updateStatus(contact.getStatus());
		updateLikeButton(contact.isLiked());
	}

	public Button getChatButton() {
		return chatButton;
	}

	public Button getGiveGiftButton() {
		return giveGiftButton;
	}

	public Button getInfoButton() {
		return infoButton;
	}

	public Button getLikeButton() {
		return likeButton;
	}

	public Button getPhotosButton() {
		return photosButton;
	}

	public View getPremiumButton() {
		return premiumButton;
	}

	public View getRoot() {
		return root;
	}

	public View getVipButton() {
		return vipButton;
	}

	public void initViews() {
		avatarView = FindView.id(root, R.id.avatar);
		vipButton = FindView.id(root, R.id.vip);
		premiumButton = FindView.id(root, R.id.premium_icon);
		chatButton = FindView.id(root, R.id.chat_btn);
		likeButton = FindView.id(root, R.id.like_btn);
		giveGiftButton = FindView.id(root, R.id.gifts_btn);
		photosButton = FindView.id(root, R.id.photos_btn);
		infoButton = FindView.id(root, R.id.info_btn);
		numPhotosView = FindView.id(root, R.id.num_photos);
		statusView = FindView.id(root, R.id.status);
	}

	/**
	 * Only the top icon and the label change; the bottom drawable is always the stub.
	 */
	public void updateLikeButton(boolean isLiked) {
		if (isLiked) {
			likeButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_like_chckd, 0,
					R.drawable.ng_white_triangle_stub);
			likeButton.setText(R.string.unlike);
		} else {
			likeButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_like, 0, R.drawable.ng_white_triangle_stub);
			likeButton.setText(R.string.like);
		}
	}

	public void updatePremium(boolean isPremium) {
		if (isPremium) {
			premiumButton.setVisibility(View.VISIBLE);
		} else {
			premiumButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty status hides the view, leaving its old text in place.
	 */
	public void updateStatus(String status) {
		if (status != null && status.length() > 0) {
			statusView.setText(status);
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}
	}

	public void updateVip(boolean isVip) {
		if (isVip) {
			vipButton.setVisibility(View.VISIBLE);
		} else {
			vipButton.setVisibility(View.GONE);
		}
	}

}
