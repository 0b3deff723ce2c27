/*
 * Binds users to UserGridItem cells in a grid and listens to the grid's scrolling. Cells bound
 * while the grid is moving are collected, and their avatar is requested again once scrolling stops
 * or the last item comes into view. create must run before any scrolling, since it builds the
 * pending set and registers the listener.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.talbevan.android.imagecache.CacheManager;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.list.GridHandler;
import com.talbevan.list.ListItemsFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserGridAdapter extends GridHandler<User> implements OnScrollListener {
	private CacheManager cacheManager;
	/**
	 * Last state reported by onScrollStateChanged. The default 0 equals SCROLL_STATE_IDLE, so
	 * cells bound before any scrolling are not collected.
	 */
	private int scrollState;
	private Set<UserGridItem> scrolledUserViews;

	public UserGridAdapter(ListItemsFactory<User> itemsFactory) {
		super(itemsFactory, 3, false);
	}

	/**
	 * Walks each row of the list and each UserGridItem in it, requesting the avatar again only for
	 * collected cells still on screen. The set is then emptied, so collected cells that have
	 * scrolled away are dropped.
	 */
	private void refreshAvatars() {
		if (scrolledUserViews.size() == 0) {
			return;
		}
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int j = 0; j < group.getChildCount(); j++) {
					View v = group.getChildAt(j);
					if (v instanceof UserGridItem) {
						UserGridItem gridView = (UserGridItem) v;
						if (scrolledUserViews.contains(gridView)) {
							updateAvatar(gridView);
						}
					}
				}
			}
		}
		scrolledUserViews.clear();
	}

	private void updateAvatar(UserGridItem gridView) {
		General.tryDownloadImage(gridView.getAvatarView(),
					gridView.getUser().getAvatarUrl(), true);
	}

	@Override
	public void create(Activity activity, View parent, int savedPos,
			List<User> items) {
		super.create(activity, parent, savedPos, items);
		scrolledUserViews = new HashSet<UserGridItem>();
		listView.setOnScrollListener(this);
		cacheManager = MeetApp.getCacheManager();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			refreshAvatars();
		}
		// At the end of the list, avatars are refreshed even in the middle of a scroll.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			refreshAvatars();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			refreshAvatars();
		}
		this.scrollState = scrollState;
	}

	@Override
	public View subView(int position, View convertView, ViewGroup parent,
			int itemPosition) {
		User contact = getItem(position);
		UserGridItem imageItem;
		// Reuses a recycled cell when one is given; only a newly inflated cell needs findViews.
		if (convertView == null) {
			imageItem = (UserGridItem) inflater.inflate(
					R.layout.user_grid_item, parent, false);
			imageItem.findViews();
		} else {
			imageItem = (UserGridItem) convertView;
		}
		imageItem.setViews(contact, itemPosition);
		// A cell bound while the grid scrolls gets its avatar again once the grid rests.
		if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			scrolledUserViews.add(imageItem);
		}
		return imageItem;
	}
}
