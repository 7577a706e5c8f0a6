package com.talvirio.guard.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvirio.guard.R;

public class CheckBoxView extends RelativeLayout {
	
	public static final int CHECKBOX_RADIO_STYLE = 1;
	public static final int CHECKBOX_SLEEK_STYLE = 2;
	public static final int CHECKBOX_TICK_STYLE = 3;
	/**
	 * Swaps the sleek drawables, so checked shows allow and unchecked shows forbid.
	 */
	public static final int CHECKBOX_SLEEK_STYLE_CLOSE = 4;

	
	private int mCheckedResId;
	private int mUncheckedResId;
	
	private boolean mChecked;
	private ImageView mImageView;
	
	// 不发送选择状态改变广播
	private boolean mNoBroadcast = false;
	
	private OnCheckedChangeListener mOnCheckedChangeListener;
	
	public CheckBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context, attrs);
	}

	public CheckBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context, attrs);
	}
	

	private void initView(Context context, AttributeSet attrs) {
		mImageView = new ImageView(context);
		addView(mImageView);
		
		TypedArray typedArray = context.obtainStyledAttributes(
			attrs, R.styleable.CheckBoxView, 0, 0
		);
		
		int style = typedArray.getInteger(R.styleable.CheckBoxView_checkStyle, -1);
		typedArray.recycle();
		// -1 is the not-set default passed above, so a missing attribute falls back to the tick
		// style.
		if(style == -1) {
			style = CHECKBOX_TICK_STYLE;
		}
		
		setStyle(style);
		// Draws the initial unchecked image silently.
		setDefaultChecked(false);
	}

	public void setStyle(int style) {
		switch(style) {
		case CHECKBOX_RADIO_STYLE:
			
			break;
		case CHECKBOX_SLEEK_STYLE:
			mCheckedResId = R.drawable.checkbox_forbid;
			mUncheckedResId = R.drawable.checkbox_allow;
			break;
		case CHECKBOX_SLEEK_STYLE_CLOSE:
			mCheckedResId = R.drawable.checkbox_allow;
			mUncheckedResId = R.drawable.checkbox_forbid;
			break;
		case CHECKBOX_TICK_STYLE:
			mCheckedResId = R.drawable.checkbox_tick_checked;
			mUncheckedResId = R.drawable.checkbox_tick_unchecked;
			break;
		default:
			// Any value outside 1 to 4 throws, including one read from XML.
			throw new IllegalArgumentException("Unknown style");
		}
	}
	
	public void setChecked(boolean checked) {
		// Notifies the listener even when the value did not change.
		mChecked = checked;
		updateView();
	}
	
	public void setDefaultChecked(boolean checked) {
		mChecked = checked;
		// The flag is raised only around updateView, so just this one update is silent.
		mNoBroadcast = true;
		updateView();
		mNoBroadcast = false;
	}
	
	public boolean isChecked() {
		return mChecked;
	}
	
	private void updateView() {
		if(mChecked) {
			mImageView.setImageResource(mCheckedResId);
		} else {
			mImageView.setImageResource(mUncheckedResId);
		}
		
		if(!mNoBroadcast && mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
		}
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(View view, boolean isChecked);
	}
}
