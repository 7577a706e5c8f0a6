/*
 * Builds a horizontal row in code: an icon fixed at 40 dp square, then a text view sized to its
 * content, both centred vertically. Calls for the icon, text, size and spacing are passed through
 * to those two child views.
 */
package com.talvirio.guard.ui.widget.notificationmgr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon with a text to its right, in one row.
 */
public class ImageText extends LinearLayout {

	private ImageView mImage;
	private TextView mText;

	public ImageText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		mImage = new ImageView(context);
		addView(mImage, new LayoutParams(size, size));
		mText = new TextView(context);
		addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setImageDrawable(Drawable drawable) {
		mImage.setImageDrawable(drawable);
	}

	public void setTextViewText(String text) {
		mText.setText(text);
	}

	public void setTextSize(float size) {
		mText.setTextSize(size);
	}

	/** 图标与文字之间的距离 */
	public void setPadding(int padding) {
		mText.setPadding(padding, 0, 0, 0);
	}
}
