package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run: Robolectric's built-in shadow of it keeps the tabs in a list of its
 * own, puts their indicators in the TabHost instead of its TabWidget and reports a change of tab
 * even when the tab stays, so the app's tab strips (scrolling to a tab's indicator, a tap on an
 * indicator) do not work under it. This shadow implements nothing, so every call reaches the real
 * TabHost. Use with @Config(shadows = RealTabHost.class).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
