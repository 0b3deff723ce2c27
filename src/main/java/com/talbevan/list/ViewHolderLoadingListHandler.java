/*
 * Renders each item by inflating a layout whose root implements ViewHolder, and reuses recycled
 * rows. getView reads the item first, which may trigger loading of the next page, then binds it
 * with setViews.
 */
package com.talbevan.list;

import android.view.View;
import android.view.ViewGroup;

import com.talbevan.android.list.ViewHolder;

public class ViewHolderLoadingListHandler<I> extends LoadingListHandler<I> {

    protected final int itemLayoutId;

    public ViewHolderLoadingListHandler(LoadingListHandler.ListItemsProvider<I> factory, int itemLayoutId) {
        super(factory);
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        I item = getItem(position);

        ViewHolder viewHolder = (ViewHolder) convertView;
        // Only new rows are inflated, and findViews runs once per inflated row.
        if (viewHolder == null) {
            viewHolder = (ViewHolder) inflater.inflate(itemLayoutId, parent, false);
            viewHolder.findViews();
        }

        viewHolder.setViews(item, position);

        return (View) viewHolder;
    }
}
