/*
 * Rotates a view about its centre from fromDegree to toDegree in 50 ms at constant speed and holds
 * the end angle; nothing moves until run is called.
 */
package com.talvirio.guard.util;

import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationRunable implements Runnable {

	Context context;
	View view;
	float fromDegree;
	float toDegree;
	int resourceId;
	
	public AnimationRunable(Context context, View view, float fromDegree, float toDegree) {
		this.context = context;
		this.view = view;
		this.fromDegree = fromDegree;
		this.toDegree = toDegree;
	}
	
	public void run() {
		
		// Pivots of 0.5 relative to self put the rotation centre in the middle of the view.
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegree, toDegree,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
        //设置动画时间
		rotateAnimation.setDuration(50);//设置动画持续时间
		LinearInterpolator lir = new LinearInterpolator();
        rotateAnimation.setInterpolator(lir);
		// Without fill-after the view would snap back to its start angle when the animation ends.
		rotateAnimation.setFillAfter(true);

        //启动动画
		view.startAnimation(rotateAnimation);
	}
}
