/*
 * Side menu panel; all its behavior comes from Panel, and this class only adds the constructor
 * that takes a context and attributes.
 */
package com.talvirio.guard.ui.main.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;

import com.talvirio.guard.ui.widget.Panel;

/**
 * 侧边栏：主界面左侧可滑出的菜单面板
 */
public class SlidingMenu extends Panel {

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
