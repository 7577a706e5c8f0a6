/*
 * A draggable floating text view drawn over the listen_open background in red at size 25.
 * onTouchEvent records the grab offset on down, and on move and up it recomputes the window
 * position from raw screen coordinates. It pushes that position through the WindowManager using
 * the static params shared by all instances. The view must already be attached to the window
 * manager, since updateViewLayout only acts on an added view.
 */
package com.talvirio.guard.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvirio.guard.R;

public class FloatWindowView extends TextView {

	WindowManager wm;
	public static int TOOL_BAR_HIGH= 0;
	private final String TAG=FloatWindowView.class.getSimpleName();
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();	
	public boolean isMove=true;
	private float startX, startY;
	private float x, y;
	private String text;

	public FloatWindowView(Context context) {
		super(context);
		wm = (WindowManager) getContext().getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

			Drawable open = getResources().getDrawable(
					R.drawable.listen_open);
			setBackgroundDrawable(open);
			setTextSize(25);
			setTextColor(Color.RED);	
			textLength = open.getMinimumWidth();
			textHeight = open.getMinimumHeight();


	}



	private float textLength;
	private int textHeight;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 捕获位置
		x = event.getRawX();
		// TOOL_BAR_HIGH moves y below the status bar; it stays 0 unless set from outside.
		y = event.getRawY() - TOOL_BAR_HIGH;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// getX and getY are relative to this view, so they give the finger's offset from its
			// top-left corner.
			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			updatePosition();
			break;
		case MotionEvent.ACTION_UP:
			updatePosition();
			// Cleared after release so a stale offset never carries into the next gesture.
			startY = 0;
			startX = 0;
			break;
		}
		return true;
	}

	public int getWidthLength() {
		return (int) textLength;
	}

	public int getHeightLength() {
		return textHeight;
	}



	private void updatePosition() {
		{
			// Keeps the grabbed point under the finger: a raw touch at 400,300 with a grab offset
			// of 50,20 places the window at 350,280.
			params.x = (int) (x - startX);
			params.y = (int) (y - startY);
			wm.updateViewLayout(this, params);
			return;
		}
	}

}
