package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run: Robolectric's built-in shadows of TabHost and TabSpec keep the
 * tabs in a list of their own, put the indicators in the TabHost instead of its TabWidget and
 * report a change of tab even when the tab stays, so the app's tab strips (scrolling to a tab's
 * indicator, a tap on an indicator) do not work under them. These shadows implement nothing, so
 * every call reaches the real classes. Use with @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
