/*
 * A button that, once given a layout, shows that layout in a focusable popup anchored below itself
 * on each click. Before setResIdAndViewCreatedListener is called, clicks do nothing.
 */
package com.cyvitec.easygame.pay.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.talvirio.guard.R;

/** 下拉选择按钮：点击在下方弹出给定布局。 */
public class SpinnerButton extends Button implements View.OnClickListener {
	public interface ViewCreatedListener {
		void onViewCreated(View v);
	}

	private PopupWindow mPopup;

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/** The popup's content is inflated from layoutRes and handed to the listener once. */
	public void setResIdAndViewCreatedListener(int layoutRes, ViewCreatedListener listener) {
		View view = LayoutInflater.from(getContext()).inflate(layoutRes, null);
		// The listener sees the inflated view before it goes into the popup, so it can set up the
		// views before the popup first shows.
		listener.onViewCreated(view);
		// Calling this again replaces the popup, so only the last layout and listener apply.
		mPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.kuang));
	}

	public void onClick(View v) {
		if (mPopup != null) {
			mPopup.showAsDropDown(this);
		}
	}

	public void dismiss() {
		if (mPopup != null) {
			mPopup.dismiss();
		}
	}
}
