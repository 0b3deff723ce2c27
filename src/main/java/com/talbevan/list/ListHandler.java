/*
 * Base ListView adapter that loads items a page at a time from a ListItemsFactory. create wires
 * the ListView, adds a loading footer and requests offset 0. The factory answers through
 * takeMoreItems or refreshItems, which remove the footer and either take the new data or show an
 * empty footer. getItem asks for the next page when the last loaded item is read and totalCount
 * says more exist, and requestMode blocks a second request while one is pending. Separator labels
 * are kept by position and drawn by wrapping a row view in a container under a separator header.
 */
package com.talbevan.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.Utils;
import com.talbevan.meet4u.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ListHandler<I> extends BaseAdapter {

    /**
     * View type for rows that carry a separator label; plain rows are type 0, hence
     * getViewTypeCount returns 2.
     */
    protected static final int TYPE_SEPARATOR = 1;

    protected ListItemsFactory<I> factory;

    protected final Map<Integer, String> separators = new HashMap<Integer, String>();

    protected List<I> items;
    /**
     * Total reported by the data source, which may be larger than items.size(); that gap is what
     * drives paging.
     */
    protected int totalCount;
    /**
     * Set when a page is requested and cleared when a reply arrives through takeMoreItems or
     * refreshItems, or by reset.
     */
    protected boolean requestMode;

    protected ListView listView;
    protected LayoutInflater inflater;

    protected View waitItem;
    protected View emptyItem;

    public ListHandler(ListItemsFactory<I> factory) {
        this.factory = factory;
    }

    public void addSeparator(int position, String text) {
        separators.put(position, text);
    }

    /**
     * Expects the container built by tryWrapToSeparator: child 0 is the label, and child 1 is the
     * wrapped row, which is returned for the caller to fill.
     */
    protected final View applySeparator(int position, View convertView) {
        ViewGroup root = (ViewGroup) convertView;

        TextView textView = (TextView) root.getChildAt(0);
        textView.setText(separators.get(position));

        return root.getChildAt(1);
    }

    /**
     * Detaches the factory and the click listener, invalidates the data and unbinds the drawables
     * of both footers.
     */
    public void clear() {
        factory = null;
        setOnItemClickListener(null);
        notifyDataSetInvalidated();
        Utils.unbindDrawables(waitItem);
        Utils.unbindDrawables(emptyItem);
    }

    public void clearItems() {
        items.clear();
        totalCount = 0;
        notifyDataSetChanged();
    }

    public void create(Activity activity, View headerView, int emptyItemTextId) {
        create(activity, headerView, emptyItemTextId, new ArrayList<I>());
    }

    protected void createMoreItems(int offset) {
        // Marks a request as pending so getItem won't issue another one for the same page.
        factory.createMoreItems(this, offset);
        requestMode = true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public I getItem(int position) {
        int itemsSize = items.size();

        // Example: with 20 items loaded and a totalCount of 50, reading position 19 shows the wait
        // footer again and requests offset 20.
        if (totalCount > itemsSize && position == itemsSize - 1) {
            if (!requestMode) {
                listView.addFooterView(waitItem);
                createMoreItems(itemsSize);
            }
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions are whatever the subclass uses as adapter positions; GridHandler stores row
        // numbers here.
        return separators.get(position) == null ? 0 : TYPE_SEPARATOR;
    }

    public ListView getListView() {
        return listView;
    }

    public int getScrollPosition() {
        return listView.getFirstVisiblePosition();
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A textId of 0 hides the text view; this footer is attached only when a load reports nothing.
     */
    protected void initEmptyItem(int textId) {
        emptyItem = inflater.inflate(R.layout.list_empty, null);

        TextView textView = FindView.id(emptyItem, R.id.text);
        if (textView != null) {
            if (textId == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(textId);
            }
        }

        emptyItem.setOnClickListener(null);
    }

    public void insertItem(int position, I item) {
        items.add(position, item);
        // Keeps totalCount in step with the list so the paging check in getItem stays correct.
        totalCount++;
        notifyDataSetChanged();
    }

    /**
     * Updates only the total, not the items; a total of 0 or less shows the empty footer and keeps
     * the old total.
     */
    public void refreshItems(int totalCount) {
        listView.removeFooterView(waitItem);
        if (totalCount > 0) {
            this.totalCount = totalCount;
            notifyDataSetChanged();
        } else {
            listView.addFooterView(emptyItem);
        }

        requestMode = false;
    }

    public void removeItem(int position) {
        items.remove(position);
        totalCount--;
        notifyDataSetChanged();
    }

    /**
     * Loaded items are kept; only the total and separators are cleared. The empty footer is
     * removed, and the wait footer is added unless a pending request already shows it.
     */
    public void reset() {
        listView.removeFooterView(emptyItem);
        if (!requestMode) {
            listView.addFooterView(waitItem);
        }
        totalCount = 0;
        separators.clear();
        notifyDataSetChanged();
        requestMode = false;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }

    public void setScrollPosition(int position) {
        listView.setSelection(position);
    }

    public void setVisibility(int visibility) {
        listView.setVisibility(visibility);
    }

    /**
     * An empty page sets count to the loaded size, so paging stops because totalCount no longer
     * exceeds items.size(). Example: 30 loaded and an empty reply gives a totalCount of 30; with
     * nothing loaded, count is 0 and the empty footer appears.
     */
    public void takeMoreItems(int count, List<I> moreItems) {
        listView.removeFooterView(waitItem);

        if (moreItems.size() == 0) count = items.size();
        if (count > 0) {
            totalCount = count;
            items.addAll(moreItems);
            notifyDataSetChanged();
        } else {
            listView.addFooterView(emptyItem);
        }

        requestMode = false;
    }

    /**
     * For a separator position, returns a RelativeLayout with the inflated separator at index 0
     * and the given row below it at index 1, the layout that applySeparator relies on. Other
     * positions get the view back unchanged.
     */
    protected final View tryWrapToSeparator(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_SEPARATOR) {
            RelativeLayout containerLayout = new RelativeLayout(parent.getContext().getApplicationContext());
            // Both state flags are off so that pressing the row does not also highlight the
            // separator label.
            containerLayout.setAddStatesFromChildren(false);

            View separator = inflater.inflate(R.layout.separator, containerLayout, false);
            separator.setDuplicateParentStateEnabled(false);
            separator.setOnClickListener(null);
            containerLayout.addView(separator);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.separator);
            containerLayout.addView(convertView, layoutParams);

            convertView = containerLayout;
        }
        return convertView;
    }

    /**
     * The order matters: items and the inflater must exist before the footers are inflated, and
     * the adapter is set before the first request so that replies update a bound list.
     */
    public void create(Activity activity, View headerView, int emptyItemTextId, List<I> items) {
        this.items = items;
        inflater = (LayoutInflater) activity.getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        waitItem = inflater.inflate(R.layout.loading, null);
        waitItem.setOnClickListener(null);

        initEmptyItem(emptyItemTextId);

        listView = FindView.id(activity, R.id.list);
        if (headerView != null) listView.addHeaderView(headerView);
        listView.addFooterView(waitItem);
        listView.setAdapter(this);

        createMoreItems(0);
    }

    public void create(View parentView, View headerView, int emptyItemTextId, List<I> items) {
        this.items = items;
        inflater = (LayoutInflater) parentView.getContext().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        waitItem = inflater.inflate(R.layout.loading, null);
        waitItem.setOnClickListener(null);

        initEmptyItem(emptyItemTextId);

        listView = FindView.id(parentView, R.id.list);
        // Falls back to the parent itself when the parent is the ListView.
        if (listView == null) {
            if (parentView instanceof ListView) {
                listView = (ListView) parentView;
            }
        }
        if (headerView != null) listView.addHeaderView(headerView);
        listView.addFooterView(waitItem);
        listView.setAdapter(this);

        createMoreItems(0);
    }
}
