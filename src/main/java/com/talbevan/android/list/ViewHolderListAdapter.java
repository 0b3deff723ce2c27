/*
 * Binds a list of items to an adapter-backed widget where each row view is its own holder: the
 * inflated layout root must implement ViewHolder. A new row is inflated from itemLayoutId and has
 * findViews called once, then setViews rebinds it on every getView call.
 */
package com.talbevan.android.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ViewHolderListAdapter<I> extends BaseAdapter {
    protected final List<I> items;
    protected final int itemLayoutId;
    protected final LayoutInflater inflater;

    public ViewHolderListAdapter(List<I> items, LayoutInflater inflater, int itemLayoutId) {
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public I getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final I item = getItem(position);
        // A recycled row is cast back to its holder; a layout root that does not implement
        // ViewHolder fails here or below with ClassCastException.
        ViewHolder<I> holder = (ViewHolder<I>)v;
        if (holder == null) {
            holder = (ViewHolder<I>) inflater.inflate(itemLayoutId, parent, false);
            holder.findViews();
        }
        holder.setViews(item, position);

        return (View)holder;
    }
}
