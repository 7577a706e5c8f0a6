/*
 * A LinearLayout that drags itself sideways with the finger by calling layout with its left edge
 * at the touch's raw x, keeping top 0 and right and bottom at 1024. A rightward drag is capped at
 * RIGHTEND. A leftward drag is followed only when the layout started moved right. On release it
 * snaps to RIGHTEND or to 0 once the finger has moved more than LIMIT pixels. The finger's speed
 * is measured for logging.
 */
package com.talvirio.guard.ui.nettraffic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

import com.talvirio.guard.util.Log;

//制作水平滑动的layout
public class HorizontalSlipLayout extends LinearLayout{
	private final String TAG = "devlog";
	private final String PRE = "MyLinearLayout ";
	private VelocityTracker mVelocityTracker;
	private float mVelocityX = 0;
	private int mPointerId;
	private int mMaxVelocity;
	
	private int  mStartLeft = 0;
	private float mStartPoint = 0;
	private float mMovePoint = 0;
	private float mEndPoint = 0;
	/**
	 * Pixels of horizontal travel needed before a move or a release counts as a swipe.
	 */
	private final int LIMIT = 30;
	/**
	 * Left edge of the layout when it is fully slid to the right.
	 */
	private final int RIGHTEND = 400;
	public HorizontalSlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
	
	public boolean dispatchTouchEvent(MotionEvent ev){
		Log.e(TAG,PRE + "dispatchTouchEvent");
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean onTouchEvent(MotionEvent event){
		Log.e(TAG,PRE + "onTouchEvent");
		Log.e(TAG,PRE + "onTouchEvent " + event.getAction());
		if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
		
		switch (event.getAction()) {  
		case MotionEvent.ACTION_DOWN:
			
			mPointerId = event.getPointerId(0);
			mVelocityX = 0;
			
			// Left edge at touch start; a leftward drag is followed only if this is above 0.
			mStartLeft = this.getLeft();
			Log.e(TAG,"mStartLeft : " + mStartLeft);
			mStartPoint = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
            mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
            mMovePoint = event.getRawX();
            mVelocityX = mVelocityTracker.getXVelocity(mPointerId);
            Log.e(TAG,PRE + "ACTION_MOVE velocityX  " + mVelocityX);

            Log.e(TAG,PRE + "mStartPoint " + mStartPoint + ", mMovePoint " + mMovePoint);
            // Example: down at 100 and move to 250 gives 150 > 30 and 250 < 400, so the left edge
            // goes to 250; a move to 500 sets it to 400. At exactly 400 neither branch runs.
            if((mMovePoint - mStartPoint) > LIMIT){//向右滑动
                if(mMovePoint < RIGHTEND){
                    Log.e(TAG,">>>>>>>>>XXXXXXXXXXXXXXXXXXXXXXXX");
                    layout((int)mMovePoint, 0, 1024, 1024);          	
                }else if(mMovePoint > RIGHTEND){
                    Log.e(TAG,">>>>>>>>>>>>>>>>>>>>>");
                    layout(RIGHTEND, 0, 1024, 1024);                	
                }
            }else if((mStartPoint - mMovePoint) > LIMIT && mStartLeft > 0 && mMovePoint > 0){
                Log.e(TAG,"<<<<<<<<<<<<<<<<<<<<<<<<<<,,,");
                layout((int)mMovePoint, 0, 1024, 1024);            	
            }
			break;
		case MotionEvent.ACTION_CANCEL:

			break;
		case MotionEvent.ACTION_UP:
			mEndPoint = event.getRawX();
			Log.e(TAG,PRE + "ACTION_UP mEndPoint " + mEndPoint);
			// Example: down at 50 and up at 120 gives 70 > 30, so it snaps open to 400; a release
			// within 30 pixels of the start leaves it where it was.
			if( (mEndPoint - mStartPoint) > LIMIT){//向右滑动
        		Log.e(TAG,"380380380380380380380380");
    			layout(RIGHTEND, 0, 1024, 1024);     	
        	}else if((mStartPoint - mEndPoint) > LIMIT){//向左滑动
        		Log.e(TAG,"000000000000000000000000000");
        		layout(0, 0, 1024, 1024);           	
        	}
			break;
		default:
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
}
