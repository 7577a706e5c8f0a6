package com.cyvitec.easygame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;

/** Robolectric's activity shadow keeps a parent of its own; this one gives the group the platform set. */
@Implements(Activity.class)
public class RealParent extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}
}
