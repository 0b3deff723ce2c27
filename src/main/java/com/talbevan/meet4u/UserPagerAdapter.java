/*
 * ViewPager adapter whose page keys are the User objects themselves. instantiateItem inflates a
 * page, stores its UserPage under the user and returns the user; isViewFromObject and destroyItem
 * find the page through that map. setPrimaryItem tells the gallery activity which page is current.
 * It asks for more users when the last loaded one becomes current while fewer than totalCount are
 * loaded. setUsers must be called before any page is built.
 */
package com.talbevan.meet4u;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.talbevan.android.meetserver.models.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPagerAdapter extends PagerAdapter {
	private final LayoutInflater inflater;

	/**
	 * Keyed by User, so lookups depend on User's equals and hashCode.
	 */
	private Map<User, UserPage> pages;

	/**
	 * -1 means no page has been reported yet, so the first primary page is always reported.
	 */
	private int currentPosition = -1;

	private int totalCount;

	private List<User> users;

	private UsersGalleryActivity usersGallery;

	public UserPagerAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		pages = new HashMap<>(2);
	}

	public void clear() {
		for (UserPage userPage : pages.values()) {
			userPage.clear();
		}

		pages.clear();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object user) {
		UserPage userPage = pages.remove(user);
		if (userPage != null) {
			userPage.clear();
			container.removeView(userPage.getRoot());
		}
	}

	@Override
	public int getCount() {
		return users != null ? users.size() : 0;
	}

	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		User contact = users.get(position);
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.user_profile_fragment, null);
		container.addView(root);
		UserPage page = new UserPage(root);
		pages.put(contact, page);
		page.initViews();
		page.fillViews(contact);
		return contact;
	}

	@Override
	public boolean isViewFromObject(View v, Object user) {
		UserPage userPage = pages.get(user);
		if (userPage != null) {
			return v == userPage.getRoot();
		}
		return false;
	}

	public void refreshItems(int totalCount) {
		this.totalCount = totalCount;
		notifyDataSetChanged();
	}

	public void resetPosition() {
		currentPosition = -1;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object user) {
		// A repeat call for the same page is ignored. The position is recorded only once a gallery
		// has been set.
		if (position != currentPosition) {
			if (usersGallery != null) {
				currentPosition = position;
				if (user instanceof User) {
					User contact = (User) user;
					UserPage page = pages.get(contact);
					if (page != null) {
						usersGallery.setCurrentPage(position, contact, page);
						// With 20 users loaded out of 50 in total, reaching position 19 asks for
						// more users starting at 20.
						if (position == getCount() - 1
								&& (getCount() < totalCount)) {
							usersGallery.createMoreItems(null, position + 1);
						}
					}
				}
			}
		}
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public void setUsersGallery(UsersGalleryActivity usersGallery) {
		this.usersGallery = usersGallery;
	}
}
