package com.talvirio.guard.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;

/**
 * Host's part (stubs/), not the app: Robolectric's activity shadow keeps a parent of its own, null for an activity
 * embedded by an ActivityGroup; this one gives back the parent that the platform set, as on the phone.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowRealParent extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}
}
