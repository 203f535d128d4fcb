/*
 * Tab host that shows one fragment per tab in the container given to setup, keeping every visited
 * tab's fragment added but hidden. setup must run before addTab, because addTab uses the context
 * and fragment manager it stores. TabHost reports tab changes to onTabChanged, which, while
 * attached, has doTabChanged hide mLastTab's fragment and show or first create the new one, then
 * calls the outside listener. onAttachedToWindow finds the fragments again by tag, hides each one
 * except the current tab's and applies the change at once.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * 底部主标签栏。与 support 库的 FragmentTabHost 用法相同，但切换标签时隐藏/显示 Fragment
 * （不 detach），所以离开的标签会收到 onHiddenChanged，留下的 Fragment 保持 resumed；
 * getFragment(tag) 取得某个标签的 Fragment，未显示过的标签返回 null。
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    /**
     * Tabs in the order they were added; doTabChanged searches it by tag.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private TabHost.OnTabChangeListener mOnTabChangeListener;
    /**
     * The tab whose fragment is showing, null before the first change; it makes reselecting the
     * same tab a no-op.
     */
    private TabInfo mLastTab;
    /**
     * While this is false, tab changes only update TabHost and notify the listener; the fragments
     * catch up in the next onAttachedToWindow.
     */
    private boolean mAttached;

    static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * TabHost needs content for every tab, so each tab gets an empty zero-size view while the real
     * page lives in the fragment container.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public FragmentTabHost(Context context) {
        super(context, null);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the TabWidget and tab content that TabHost needs when the layout does not hold them. */
    private void ensureHierarchy(Context context) {
        // The hierarchy is built only when the layout has no android.R.id.tabs; tabcontent gets
        // zero size because it holds only the dummy views.
        if (findViewById(android.R.id.tabs) == null) {
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            addView(ll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TabWidget tw = new TabWidget(context);
            tw.setId(android.R.id.tabs);
            tw.setOrientation(TabWidget.HORIZONTAL);
            ll.addView(tw, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
            FrameLayout fl = new FrameLayout(context);
            fl.setId(android.R.id.tabcontent);
            ll.addView(fl, new LinearLayout.LayoutParams(0, 0, 0));
        }
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        ensureHierarchy(context);
        // TabHost.setup looks up tabs and tabcontent, so ensureHierarchy has to run before it.
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        // Registered through super so the override below cannot replace it; outside listeners are
        // stored instead and called after the fragment swap.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        mOnTabChangeListener = l;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // TabHost requires content on each spec before addTab, and the dummy factory supplies it.
        tabSpec.setContent(new DummyTabFactory(mContext));
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        // A fragment left from a saved state is hidden until its tab is chosen.
        info.fragment = mFragmentManager.findFragmentByTag(info.tag);
        if (mAttached && info.fragment != null && !info.fragment.isHidden()) {
            mFragmentManager.beginTransaction().hide(info.fragment).commit();
        }
        mTabs.add(info);
        // When this is the first tab, TabHost makes it current, which reaches onTabChanged; before
        // attach that only notifies the listener.
        addTab(tabSpec);
    }

    public Fragment getFragment(String tag) {
        // Null before setup and for a tab whose fragment was never added.
        return mFragmentManager == null ? null : mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        // Nothing to sync before setup or while no tab is current.
        if (mFragmentManager == null || getCurrentTabTag() == null) {
            return;
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        for (TabInfo tab : mTabs) {
            // References are fetched again, since the manager may hold fragments restored from
            // saved state rather than the ones stored earlier.
            tab.fragment = mFragmentManager.findFragmentByTag(tab.tag);
            if (tab.fragment != null && !tab.fragment.isHidden() && !tab.tag.equals(getCurrentTabTag())) {
                ft.hide(tab.fragment);
            }
        }
        doTabChanged(getCurrentTabTag(), ft);
        ft.commit();
        // Runs the commit at once, so the current tab's fragment is in place as soon as the view
        // is attached.
        mFragmentManager.executePendingTransactions();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (mAttached) {
            FragmentTransaction ft = doTabChanged(tabId, mFragmentManager.beginTransaction());
            ft.commit();
        }
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(tabId);
        }
    }

    private FragmentTransaction doTabChanged(String tabId, FragmentTransaction ft) {
        TabInfo newTab = null;
        for (TabInfo tab : mTabs) {
            // There is no break, so with duplicate tags the last tab added wins.
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        if (newTab == null) {
            throw new IllegalStateException("No tab known for tag " + tabId);
        }
        // Reselecting the current tab leaves the transaction empty.
        if (mLastTab != newTab) {
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.hide(mLastTab.fragment);
            }
            if (newTab.fragment == null) {
                // On the first visit the fragment is built from the class name with the tab's args
                // and added under the tab's tag, so getFragment and the restore path can find it
                // later.
                newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
                ft.add(mContainerId, newTab.fragment, newTab.tag);
            } else {
                ft.show(newTab.fragment);
            }
            mLastTab = newTab;
        }
        return ft;
    }
}
