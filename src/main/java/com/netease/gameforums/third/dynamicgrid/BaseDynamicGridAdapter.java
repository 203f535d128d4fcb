/*
 * Adapter base for a reorderable grid that copies the given items into its own list, so later
 * changes to the caller's list are not seen until set() is called. Subclasses supply the views;
 * this class answers count, item, id, column count and reorder requests. Reordering moves one
 * element within the private list and refreshes the grid.
 */
package com.netease.gameforums.third.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for a reorderable grid. It keeps its own copy of the items: set() replaces the
 * copy, and reorderItems() moves one item to a new position.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {
    private Context mContext;
    private List<Object> mItems = new ArrayList<Object>();
    private int mColumnCount;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
        mItems.addAll(items);
    }

    public Context getContext() {
        return mContext;
    }

    public void set(List<?> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes after it is moved.
        return position;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Any out-of-range index makes the call a silent no-op with no refresh.
        if (originalPosition >= 0 && originalPosition < mItems.size()
                && newPosition >= 0 && newPosition < mItems.size()) {
            // The removed item is inserted at the new index in the shortened list. Example:
            // [A,B,C,D] with (0,2) becomes [B,C,D] and then [B,C,A,D].
            mItems.add(newPosition, mItems.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public boolean canReorder(int position) {
        // Every position can be dragged; subclasses override this to pin items.
        return true;
    }
}
