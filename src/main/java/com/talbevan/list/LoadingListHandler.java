/*
 * A paging adapter like ListHandler, but it hands the footers, empty view, scroll state and
 * loading display to a LoadingListLayout. create attaches the header, the loading view and the
 * adapter, starts the layout and requests offset 0 from the ListItemsProvider. Pages return
 * through takeMoreItems, and each change to the items reports the loaded size and the total to
 * listLayout.update. When the layout stacks from the bottom, adapter positions run in reverse over
 * items, so the next page is requested when position 0 is read.
 */
package com.talbevan.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.talbevan.android.FindView;
import com.talbevan.meet4u.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LoadingListHandler<I> extends BaseAdapter {

    protected static final int TYPE_SEPARATOR = 1;
    private final Map<Integer, String> separators = new HashMap<Integer, String>();

    /**
     * Set to null by clear(); createMoreItems checks it so that later reads issue no requests.
     */
    private ListItemsProvider<I> factory;

    private List<I> items;
    private int totalCount;
    /**
     * True while a requested page has not yet come back through takeMoreItems.
     */
    private boolean requestMode;

    protected LoadingListLayout listLayout;
    protected LayoutInflater inflater;

    public LoadingListHandler(ListItemsProvider<I> factory) {
        this.factory = factory;
    }

    public void addSeparator(int position, String text) {
        separators.put(position, text);
    }

    protected final View applySeparator(int position, View convertView) {
        ViewGroup root = (ViewGroup) convertView;
        TextView textView = (TextView) root.getChildAt(0);
        textView.setText(separators.get(position));

        return root.getChildAt(1);
    }

    public void clear() {
        factory = null;
        setOnItemClickListener(null);
        notifyDataSetInvalidated();
        listLayout.clear();
    }

    protected void clearItems() {
        items.clear();
        totalCount = 0;
        notifyDataSetChanged();
    }

    /**
     * The header and loading view are attached before the adapter is set, and the layout is
     * started before the first request.
     */
    public void create(LoadingListLayout listLayout, View headerView, List<I> items) {
        this.listLayout = listLayout;
        this.items = items;

        inflater = (LayoutInflater) listLayout.getContext().
                getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (headerView != null) listLayout.addHeaderView(headerView);
        listLayout.inflateLoadingFixedInfo(inflater, R.layout.loading);
        listLayout.setAdapter(this);

        listLayout.start();
        createMoreItems(0);
    }

    protected void createMoreItems(int offset) {
        // Once the provider is cleared, no request is sent and requestMode stays as it was.
        if (factory != null) {
            factory.requestMoreItems(this, offset);
            requestMode = true;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public I getItem(int position) {
        int itemsSize = items.size();

        // Reverse mapping example: with 10 items, position 0 reads items[9] and position 9 reads
        // items[0], so the request fires at position 0, the top of a bottom-stacked list.
        if (listLayout.isStackFromBottom()) {
            if (totalCount > itemsSize && position == 0) {
                if (!requestMode) {
                    createMoreItems(itemsSize);
                }
            }
            return items.get(items.size() - position - 1);
        }

        // In normal order, the next page is requested when the last loaded item is read.
        if (totalCount > itemsSize && position == itemsSize - 1) {
            if (!requestMode) {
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
        // Separator keys are adapter positions, so with bottom stacking they follow the reversed
        // order.
        return separators.get(position) == null ? 0 : TYPE_SEPARATOR;
    }

    public ListView getListView() {
        return listLayout.getListView();
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void insertItem(int position, I item) {
        items.add(position, item);
        totalCount++;
        notifyDataSetChanged();
        listLayout.update(items.size(), totalCount);
    }

    public void removeItem(int position) {
        items.remove(position);
        totalCount--;
        notifyDataSetChanged();
        listLayout.update(items.size(), totalCount);
    }

    /**
     * Matches by equality; the total and the layout change only when the item was actually found.
     */
    public void removeItem(I item) {
        if (items.remove(item)) {
            totalCount--;
            notifyDataSetChanged();
            listLayout.update(items.size(), totalCount);
        }
    }

    /**
     * Unlike ListHandler.reset, this discards the loaded items and separators, rebinds the adapter
     * to the reset layout and requests again from offset 0.
     */
    public void reset() {
        listLayout.reset();
        listLayout.setAdapter(this);
        separators.clear();
        clearItems();
        createMoreItems(0);
    }

    /**
     * The text view is either the empty view itself or its R.id.text child; a textId of 0 hides
     * it.
     */
    public void setEmptyText(@StringRes int textId) {
        View emptyItem = listLayout.getEmptyView();
        if (emptyItem == null) return;

        TextView textView;
        if (emptyItem instanceof TextView) {
            textView = (TextView) emptyItem;
        } else {
            textView = FindView.id(emptyItem, R.id.text);
        }

        if (textView != null) {
            if (textId == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(textId);
            }
        }
        emptyItem.setOnClickListener(null);
    }

    /**
     * Same lookup as the resource variant; a null text hides the text view.
     */
    public void setEmptyText(String text) {
        View emptyItem = listLayout.getEmptyView();
        if (emptyItem == null) return;

        TextView textView;
        if (emptyItem instanceof TextView) {
            textView = (TextView) emptyItem;
        } else {
            textView = FindView.id(emptyItem, R.id.text);
        }

        if (textView != null) {
            if (text == null) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
            }
        }
        emptyItem.setOnClickListener(null);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listLayout.setOnItemClickListener(onItemClickListener);
    }

    public void takeMoreItems(int count, List<I> moreItems) {
        // An empty page sets count to the loaded size, which stops paging; with nothing loaded,
        // count is 0, the total stays as it was, and the layout is still updated.
        if (moreItems.size() == 0) count = items.size();

        // Called before the new items are appended, and given the size of the page.
        listLayout.saveScrollingState(moreItems.size());
        if (count > 0) {
            totalCount = count;
            items.addAll(moreItems);
            notifyDataSetChanged();
        }

        listLayout.update(items.size(), totalCount);
        requestMode = false;
    }

    /**
     * Same wrapping as in ListHandler: the separator at index 0 and the row below it at index 1,
     * as applySeparator expects.
     */
    protected final View tryWrapToSeparator(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_SEPARATOR) {
            RelativeLayout containerLayout = new RelativeLayout(parent.getContext().getApplicationContext());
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
     * Asked for the page that starts at offset; takeMoreItems is the handler's entry point for
     * delivered pages.
     */
    public interface ListItemsProvider<I> {
        void requestMoreItems(LoadingListHandler<I> handler, int offset);
    }
}
