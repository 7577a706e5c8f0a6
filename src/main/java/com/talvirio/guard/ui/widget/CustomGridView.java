/*
 * Overrides only measurement: with mHaveScrollbar true it measures as a normal GridView, otherwise
 * it asks for as much height as all its rows need.
 */
package com.talvirio.guard.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that, without its scrollbar, takes the full height of its content (for a grid inside
 * a scrolling parent).
 */
public class CustomGridView extends GridView {

	private boolean mHaveScrollbar = true;

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false: 不滚动，高度为全部内容的高度 */
	public void setHaveScrollbar(boolean haveScrollbar) {
		mHaveScrollbar = haveScrollbar;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mHaveScrollbar) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Integer.MAX_VALUE >> 2 is a very large value that still fits in a MeasureSpec's size
			// bits, and AT_MOST lets the grid take the full height of its rows.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
	}
}
