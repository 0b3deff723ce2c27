/*
 * Adapts a flat item list to a grid: each ListView row is a horizontal LinearLayout holding up to
 * itemsPerRow cells of equal weight. Separators are registered by item position and converted to
 * row numbers. When a separator would start mid-row, the unused cells of the previous row are
 * recorded as empty spaces, so the new section starts on a fresh row. getCount, getView and
 * emptyOffset all read that empty-space map, which assumes separators arrive in increasing item
 * order. A cell click is forwarded to the ListView as an item click carrying the flat item index.
 */
package com.talbevan.list;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import com.talbevan.android.FindView;
import com.talbevan.meet4u.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GridHandler<I> extends ListHandler<I> implements OnClickListener {

    protected final int itemsPerRow;
    protected final LayoutParams itemLayoutParams;

    /**
     * Maps a row number to the count of blank cells left at its end; emptyOffset holds the sum of
     * all the values.
     */
    private final Map<Integer, Integer> emptySpaces = new HashMap<Integer, Integer>();
    private int emptyOffset;

    private final boolean constantHeight;

    public GridHandler(ListItemsFactory<I> factory) {
        this(factory, 4, false);
    }

    public GridHandler(ListItemsFactory<I> factory, int itemsPerRow, boolean constantHeight) {
        super(factory);

        this.itemsPerRow = itemsPerRow;

        itemLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        itemLayoutParams.weight = 1f / itemsPerRow;
        itemLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        this.constantHeight = constantHeight;
    }

    /**
     * Sums the blank cells of the rows before the given row, so that row*itemsPerRow minus this
     * sum gives the flat index of that row's first item.
     */
    private int emptyOffset(int position) {
        int offset = 0;
        for (Map.Entry<Integer, Integer> space : emptySpaces.entrySet()) {
            if (space.getKey() < position) offset += space.getValue();
        }
        return offset;
    }

    @Override
    public void addSeparator(int position, String text) {
        // Example with itemsPerRow 4 and no earlier gaps: a separator before item 6 gives row
        // (6+3)/4 = 2 and modulo 2, so row 1 (items 4 and 5) gets 2 blank cells and emptyOffset
        // becomes 2. The separator sits on row 2, whose first item is 2*4 - 2 = 6.
        int row = (position + emptyOffset + (itemsPerRow - 1)) / itemsPerRow;

        int modulo = (position + emptyOffset) % itemsPerRow;
        if (modulo != 0) {
            int emptyCount = itemsPerRow - modulo;
            emptySpaces.put(row - 1, emptyCount);
            emptyOffset += emptyCount;
        }

        // The base class stores the separator under a row index, which matches the position that
        // getItemViewType receives from getView.
        super.addSeparator(row, text);
    }

    @Override
    public void create(Activity activity, View emptyItem, int emptyItemTextId) {
        create(activity, emptyItem, emptyItemTextId, new ArrayList<I>());
    }

    @Override
    public int getCount() {
        // Adds the blank cells before rounding up to whole rows; for example, 6 items plus 2
        // blanks at 4 per row gives (8+3)/4 = 2 rows.
        int size = super.getCount();
        size += emptyOffset;
        return (size + (itemsPerRow - 1)) / itemsPerRow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row keeps an array of its cell views as its tag, so a recycled row can hand its
        // old cells back to subView.
        if (convertView == null) {
            convertView = rowView(parent, position);
            convertView.setTag(new View[itemsPerRow]);
        }

        LinearLayout rowLayout;
        // A separator row is wrapped in a container, and its cells go into the container's second
        // child. Recycled views come back per view type, so a separator row arrives already
        // wrapped.
        if (getItemViewType(position) == TYPE_SEPARATOR) {
            rowLayout = (LinearLayout) applySeparator(position, convertView);
        } else {
            rowLayout = (LinearLayout) convertView;
        }
        rowLayout.removeAllViews();

        View[] views = (View[]) convertView.getTag();

        // Flat index of the first item shown in this row.
        int rowOffset = (position * itemsPerRow) - emptyOffset(position);

        int lastItem;
        // A row with recorded blanks stops early, and the last row is also capped at the real item
        // count.
        Integer emptyCount = emptySpaces.get(position);
        if (emptyCount != null) {
            lastItem = rowOffset + itemsPerRow - emptyCount;
        } else {
            lastItem = rowOffset + itemsPerRow;
        }
        lastItem = Math.min(lastItem, super.getCount());

        int index = 0, rowItemPosition;
        while (rowOffset < lastItem) {
            // rowItemPosition counts grid cells, blanks included, while rowOffset is the flat item
            // index passed to subView.
            rowItemPosition = (position * itemsPerRow) + index;
            views[index] = subView(rowOffset, views[index], rowLayout, rowItemPosition);

            views[index].setOnClickListener(this);
            // The stored flat index is what onClick later reports.
            views[index].setTag(R.id.position_tag, rowOffset);
            rowLayout.addView(views[index], itemLayoutParams);
            index++;
            rowOffset++;
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag(R.id.position_tag);
        // Passes the flat item index as both position and id, so listeners see item indices rather
        // than row indices.
        listView.performItemClick(view, position, position);
    }

    /**
     * Builds a horizontal row whose weight sum of 1 lets each cell's 1/itemsPerRow weight take an
     * equal share, then wraps it when the row carries a separator.
     */
    protected View rowView(ViewGroup parent, int position) {
        LinearLayout rowLayout;
        if (constantHeight) {
            rowLayout = new ConstantHeightLayout(parent.getContext().getApplicationContext());
        } else {
            rowLayout = new LinearLayout(parent.getContext().getApplicationContext());
        }
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setWeightSum(1f);
        rowLayout.setOnClickListener(null);
        return tryWrapToSeparator(position, rowLayout, parent);
    }

    public abstract View subView(int position, View convertView, ViewGroup parent, int itemPosition);

    /**
     * Also drops the empty-space map and its total, so separators added afterwards are placed from
     * plain item positions again.
     */
    @Override
    public void reset() {
        super.reset();
        emptySpaces.clear();
        emptyOffset = 0;
    }

    @Override
    public void create(Activity activity, View headerView, int emptyItemTextId, List<I> items) {
        this.items = items;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        waitItem = inflater.inflate(R.layout.loading, null);
        waitItem.setOnClickListener(null);

        initEmptyItem(emptyItemTextId);

        listView = activity.findViewById(R.id.grid);
        if (headerView != null) listView.addHeaderView(headerView);
        listView.addFooterView(waitItem);
        listView.setAdapter(this);

        factory.createMoreItems(this, 0);
    }

    @Override
    public void create(View parentView, View headerView, int emptyItemTextId, List<I> items) {
        this.items = items;
        inflater = (LayoutInflater) parentView.getContext().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        waitItem = inflater.inflate(R.layout.loading, null);
        waitItem.setOnClickListener(null);

        initEmptyItem(emptyItemTextId);

        listView = FindView.id(parentView, R.id.grid);
        if (headerView != null) listView.addHeaderView(headerView);
        listView.addFooterView(waitItem);
        listView.setAdapter(this);

        createMoreItems(0);
    }

    /**
     * Row layout that skips re-measuring when it gets the same measure specs as the last time, and
     * reuses the cached size.
     */
    private static class ConstantHeightLayout extends LinearLayout {

        /**
         * Starting at -1 makes the first call, with ordinary measure specs, miss the cache.
         */
        private int lastWidthSpec = -1;
        private int lastHeightSpec = -1;

        private int measuredWidthCache;
        private int measuredHeightCache;

        public ConstantHeightLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (lastWidthSpec == widthMeasureSpec && lastHeightSpec == heightMeasureSpec) {
                setMeasuredDimension(measuredWidthCache, measuredHeightCache);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;

                measuredWidthCache = getMeasuredWidth();
                measuredHeightCache = getMeasuredHeight();
            }
        }
    }
}
