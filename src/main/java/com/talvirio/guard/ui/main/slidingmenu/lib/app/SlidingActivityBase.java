/*
 * Declares what an activity hosting a SlidingMenu must offer: setting the view placed behind its
 * content, returning the menu, and toggle, showAbove and showBehind.
 */
package com.talvirio.guard.ui.main.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.talvirio.guard.ui.main.slidingmenu.lib.SlidingMenu;

/**
 * 侧边栏基类
 */
public interface SlidingActivityBase {

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void showAbove();

	public void showBehind();
}
