/*
 * Stand-in for the pull-to-refresh library's PullToRefreshListView, written from this app's
 * calls. It wraps a ListView (built with the layout's attributes, so divider and selector
 * settings reach it) and passes on the ListView calls the app makes on the wrapper.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // As in the library, the list carries its loading frame as a header row, so items start at position 1.
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }

    /**
     * At the start when row 0 (the empty loading frame) or row 1 is the first one shown at the top: a list whose
     * selection moved to row 1 (row 0 cannot be selected) lays out no row above it.
     */
    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        View first = lv.getChildAt(0);
        return first == null || (lv.getFirstVisiblePosition() <= 1 && first.getTop() >= lv.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        View last = lv.getChildAt(lv.getChildCount() - 1);
        return last == null || (lv.getLastVisiblePosition() == lv.getCount() - 1
                && last.getBottom() <= lv.getHeight() - lv.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /** The list receives the touches, so a listener set on the wrapper goes to the list. */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        getRefreshableView().setOnTouchListener(listener);
    }

    public void setSelectionPosition(int position) {
        getRefreshableView().setSelection(position);
    }

    public void smoothScrollToPosition(int position) {
        getRefreshableView().smoothScrollToPosition(position);
    }

    /** Ends the refresh with the loading row shrinking away over the given milliseconds. */
    public void fakePullDownRefreshingOver(int durationMs) {
        finishRefreshing(durationMs);
    }
}
