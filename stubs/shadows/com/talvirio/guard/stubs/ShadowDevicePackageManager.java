package com.talvirio.guard.stubs;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Stand-in (stubs/), the host's part: the phone's PackageManager gives a component the state that the stand-in
 * pm (stubs/root/device/pm) last recorded for it; components pm never touched keep Robolectric's state.
 * Registered for every test in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowDevicePackageManager extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected int getComponentEnabledSetting(ComponentName component) {
		String state;
		try {
			state = RootDevice.componentState(component.flattenToString(), component.flattenToShortString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if ("disabled".equals(state)) {
			return PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		if ("enabled".equals(state)) {
			return PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		return super.getComponentEnabledSetting(component);
	}
}
