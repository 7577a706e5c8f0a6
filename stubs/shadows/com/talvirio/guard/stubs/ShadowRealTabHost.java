package com.talvirio.guard.stubs;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.TabActivity;
import android.widget.TabHost;

/**
 * Host's part (stubs/), not the app: Robolectric's own shadows of TabHost, TabHost.TabSpec and TabActivity keep
 * the tabs in a list, put nothing in the TabWidget and start no tab activity. These empty shadows take their
 * place (@Config(shadows = ...) or robolectric.properties), so the platform's own code runs: the indicators go
 * into the TabWidget and each tab's activity starts in the TabActivity, as on the phone.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowRealParent.ShadowRealActivityGroup {
	}
}
