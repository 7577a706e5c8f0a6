package com.talvirio.guard.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityGroup;

/**
 * Host's part (stubs/), not the app: Robolectric's activity shadow keeps a parent of its own, null for an activity
 * embedded by an ActivityGroup; this one gives back the parent that the platform set, as on the phone. ActivityGroup
 * and TabActivity (ShadowRealTabHost) extend this chain, so every activity answers getParent this way.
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

	/** The platform's own ActivityGroup code runs (Robolectric's keeps a current activity of its own). */
	@Implements(ActivityGroup.class)
	public static class ShadowRealActivityGroup extends ShadowRealParent {
	}
}
