/*
 * Shows users as a grid of up to three per row: each list row is a horizontal LinearLayout whose
 * cells come from subView. In simple mode every row holds three items at a third of the screen
 * width. Otherwise row 0 holds item 0 at full width, row 1 holds items 1–2 at half width, and
 * later rows hold three. getCount and getView must keep this row-to-item mapping in step. A tap on
 * a cell is forwarded to the list view with that item's index.
 */
package com.talbevan.meet4u;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talbevan.android.meetserver.models.User;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

public class LookAtMeAdapter extends ListHandler<User> implements View.OnClickListener {

	private User selfUser;
	private final boolean simpleMode;
	private static final int MAX_ITEMS_PER_ROW = 3;
	
	public LookAtMeAdapter(ListItemsFactory<User> itemsFactory, User user, boolean simpleMode) {
		super(itemsFactory);
		this.selfUser = user;
		this.simpleMode = simpleMode;
	}
	
	/**
	 * Counts rows, not users. Simple mode rounds up: 7 users give 3 rows. Otherwise 1 user gives 1
	 * row, 2–3 users give 2 rows, and more give (count-1)/3+2 rows; 7 users give 4 rows: [0],
	 * [1,2], [3,4,5], [6].
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		if (simpleMode) {
			return (count + MAX_ITEMS_PER_ROW - 1) / MAX_ITEMS_PER_ROW;
		} else if (count <= 1) {
    		return count;
    	} else if (count <= MAX_ITEMS_PER_ROW) {
    		return 2;
    	} else {
    		return (count - 1) / MAX_ITEMS_PER_ROW + 2;
    	}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is assumed to be a row built here, carrying its View[] cache as
		// its tag.
		LinearLayout rowLayout = (LinearLayout) convertView;
		if (rowLayout == null) {
			rowLayout = new LinearLayout(parent.getContext().getApplicationContext());
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setWeightSum(1);
			rowLayout.setOnClickListener(null);
			rowLayout.setPadding(0, 1, 0, 1);
			// The row's tag caches one cell view per slot, so that cells are reused when the row
			// is recycled.
			rowLayout.setTag(new View[MAX_ITEMS_PER_ROW]);
		} else {
			rowLayout.removeAllViews();
		}
		int start;
    	int nextPosition = position * MAX_ITEMS_PER_ROW;
		int end = nextPosition + MAX_ITEMS_PER_ROW;
		if (simpleMode) {
			start = nextPosition;
			rowLayout.setGravity(Gravity.LEFT);
		} else if (position == 0) {
			rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			start = 0;
			end = 1;
		} else if (position == 1) {
			rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			start = 1;
			end = MAX_ITEMS_PER_ROW;
		} else {
			// Later rows are shifted back one slot because rows 0 and 1 hold three items between
			// them: position 2 covers items 3–5 and position 3 covers items 6–8.
			start = nextPosition - MAX_ITEMS_PER_ROW;
			end = nextPosition;
			rowLayout.setGravity(Gravity.LEFT);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Cells share the row width equally; the end is not clipped to the item count, so a last
		// row holding one of three items gets weight 1/3 and stays a third wide, left-aligned.
		params.weight = 1F / (end - start);
		params.gravity = Gravity.CENTER_VERTICAL;
		View[] views = (View[]) rowLayout.getTag();
		for (int i = start; i < end && i < super.getCount(); ++i) {
			// Maps an item to its slot in the row: items 0–2 use slots 0–2, and item 4 uses
			// (4-3)%3 = 1.
			int reuseViewPos = i < MAX_ITEMS_PER_ROW ? i : (i - MAX_ITEMS_PER_ROW) % MAX_ITEMS_PER_ROW;
			View reuseView = views[reuseViewPos];
			View view = subView(i, reuseView, rowLayout);
			views[reuseViewPos] = view;
			view.setOnClickListener(this);
			// The cell tag holds the item index that onClick reads back.
			view.setTag(i);
			rowLayout.addView(view, params);
		}
		
		return rowLayout;
	}
	
	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// The item index is passed as both position and id.
		listView.performItemClick(v, position, position);
	}

	/**
	 * Binds one user into a reused or newly inflated LookAtMeItem and sizes its avatar as a
	 * square. The width is 33% of the screen in simple mode; otherwise it is 100% for item 0, 50%
	 * for items 1–2 and 33% after that, so on a 1080-pixel screen item 1 gets 540×540.
	 */
	public View subView(int itemPosition, View convertView, ViewGroup parent) {
		User user = getItem(itemPosition);
		LookAtMeItem lookAtMeItem;
		if (convertView instanceof LookAtMeItem) {
			lookAtMeItem = (LookAtMeItem) convertView;
		} else {
			lookAtMeItem = (LookAtMeItem) inflater.inflate(R.layout.look_at_me_item, parent, false);
			lookAtMeItem.findViews();
		}
		lookAtMeItem.setViews(user, itemPosition);
		int widthPercent = 33;
		if (!simpleMode) {
			if (itemPosition == 0) {
				widthPercent = 100;
			} else if (itemPosition < MAX_ITEMS_PER_ROW) {
				widthPercent = 50;
			}
		}
		int screenWidth = parent.getResources().getDisplayMetrics().widthPixels;
		View avatarView = lookAtMeItem.getAvatarView();
		ViewGroup.LayoutParams p = avatarView.getLayoutParams();
		p.width = screenWidth * widthPercent / 100;
        p.height = p.width;
		avatarView.setLayoutParams(p);
		return lookAtMeItem;
	}
	
}
