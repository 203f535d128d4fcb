/*
 * Stand-in for the pull-to-refresh library's ILoadingLayout, written from this app's calls: the
 * labels a PullToRefreshBase header or footer shows while it is pulled, ready to release, and
 * refreshing.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
