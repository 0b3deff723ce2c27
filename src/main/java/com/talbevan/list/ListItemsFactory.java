/*
 * Called by a ListHandler to request the items that start at the given offset.
 */
package com.talbevan.list;

public interface ListItemsFactory<I> {

    void createMoreItems(ListHandler<I> handler, int offset);
}
