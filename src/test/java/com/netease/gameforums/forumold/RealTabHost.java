package com.netease.gameforums.forumold;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * In place of Robolectric's ShadowTabHost, which adds tab indicators to the TabHost itself and
 * keeps them on clearAllTabs: no method of its own, so TabHost runs as Android's (indicators in
 * the TabWidget). Used with @Config(shadows = RealTabHost.class).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
