/*
 * Opens and closes a content child of a LinearLayout, sliding it along the layout's orientation.
 * The constructor reads the handle and content ids from attributes. onFinishInflate finds both
 * children, takes the starting state from the content's visibility, and has the handle's click
 * call setOpen with animation. setOpen keeps mOpen as the single record of state, which the
 * end-of-animation listener reads to decide whether to hide the content.
 */
package com.talvirio.guard.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.talvirio.guard.R;

/**
 * 侧滑面板：a LinearLayout whose direct children include a handle (app:panelHandle) and a content
 * view (app:panelContent). Closed, the content is GONE and only the handle shows; a tap on the
 * handle opens or closes it. The content slides in and out on the side it lies on: a content
 * placed before the handle in a horizontal panel slides from the left.
 */
public class Panel extends LinearLayout {

	/**
	 * Slide length in milliseconds.
	 */
	private static final int DURATION = 300;

	private int mHandleId;
	private int mContentId;
	private View mHandle;
	private View mContent;
	private boolean mOpen;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mHandleId = a.getResourceId(R.styleable.Panel_panelHandle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_panelContent, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		// A content view left visible in the layout starts the panel open.
		mOpen = mContent.getVisibility() == VISIBLE;
		mHandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setOpen(!mOpen, true);
			}
		});
	}

	public boolean isOpen() {
		return mOpen;
	}

	/** 打开或关闭面板，animate为true时滑动 */
	public void setOpen(boolean open, boolean animate) {
		// Calls that ask for the current state do nothing, so no slide restarts.
		if (open == mOpen) {
			return;
		}
		// mOpen changes before the running slide is cleared, so the end listener of an interrupted
		// slide reads the new state and does not hide a panel that is reopening.
		mOpen = open;
		mContent.clearAnimation();
		if (!animate) {
			mContent.setVisibility(open ? VISIBLE : GONE);
			return;
		}
		// The content must be visible while it slides, even when closing; GONE is applied only
		// when the closing slide ends.
		mContent.setVisibility(VISIBLE);
		// side is -1 when the content comes before the handle, else 1. For content on the left of
		// a horizontal panel, opening runs from -1 (one content width to the left) to 0, and
		// closing runs from 0 to -1.
		float side = indexOfChild(mContent) < indexOfChild(mHandle) ? -1f : 1f;
		float from = open ? side : 0f;
		float to = open ? 0f : side;
		Animation animation;
		if (getOrientation() == HORIZONTAL) {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from,
					Animation.RELATIVE_TO_SELF, to, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		} else {
			animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		}
		animation.setDuration(DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// 关闭动画结束后隐藏内容
				if (!mOpen) {
					mContent.setVisibility(GONE);
				}
			}
		});
		mContent.startAnimation(animation);
	}
}
