/*
 * Item views implement this to cache their child views, then bind items.
 */
package com.talbevan.android.list;

public interface ViewHolder<T> {
    public void setViews(T item, int position);
    public void findViews();
}
