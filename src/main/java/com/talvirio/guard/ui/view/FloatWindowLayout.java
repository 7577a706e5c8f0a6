/*
 * Wraps the inflated floatview layout as a floating panel. The constructor fills a fixed label
 * from a string resource, and setText updates the location label. The reported width and height
 * come from the listen_open2 drawable's minimum size, not from layout measurement.
 */
package com.talvirio.guard.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.util.DataMethod;

public class FloatWindowLayout extends RelativeLayout {

	WindowManager wm;
	private LayoutInflater inflater;
	private TextView locationView,wireView;
	
	public static int TOOL_BAR_HIGH= 0;	
	/**
	 * Static, so every instance shares it; updatePosition writes x and y into it before passing it
	 * to the window manager.
	 */
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();	
	public boolean isMove=true;
	private float startX, startY;
	private float x, y;

	public FloatWindowLayout(Context context) {
		super(context);
		wm = (WindowManager) getContext().getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		inflater=LayoutInflater.from(context);
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.floatview, null);
		addView(view);
		locationView =(TextView) view.findViewById(R.id.location);
		wireView =(TextView) view.findViewById(R.id.wirerap);
		wireView.setText(DataMethod.getString(context, R.string.wirerap));

			Drawable open = getResources().getDrawable(
					R.drawable.listen_open2);
			// Read once here, so getWidthLength and getHeightLength stay fixed whatever text is
			// shown later.
			textLength = open.getMinimumWidth();
			textHeight = open.getMinimumHeight();


	}



	private float textLength;
	private int textHeight;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims every touch so nothing beneath receives it, but the panel is never moved from
		// here.
		return true;
	}

	public void setText(String text) {
		locationView.setText(text);
	}

	public int getWidthLength() {
		return (int) textLength;
	}

	public int getHeightLength() {
		return textHeight;
	}



	private void updatePosition() {
		{
			params.x = (int) (x - startX);
			params.y = (int) (y - startY);
			wm.updateViewLayout(this, params);
			return;
		}
	}



}
