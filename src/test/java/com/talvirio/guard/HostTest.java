/*
 * Base for the Robolectric tests, running host() before each one. host() replaces the SDK-sandbox
 * feature flags with a fake that turns the SDK-based activity context flag off, and writes screen
 * brightness and timeout into system settings. bindServices builds each named service and
 * registers its onBind binder with the shadow application, so that bindService calls reach it.
 * Start calls both statics without extending the class.
 */
package com.talvirio.guard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

/**
 * The host's part that every test and the start share: Robolectric plays the phone, and the platform's
 * SDK-sandbox check is turned off so that ActivityGroup pages and tabs start, and the phone's screen settings are there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	@Before
	public void setUpHost() {
		host();
	}

	public static void host() {
		// The fake wraps the real flags, so every other flag keeps its value and only this one is
		// forced off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Flags reads the static FEATURE_FLAGS, so it is replaced by reflection; the replacement
		// stays for the rest of the process.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// every phone holds the screen's brightness and timeout; Robolectric's does not
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 128);
		Settings.System.putInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
	}

	/** As the phone does, a bind to one of the app's own services hands back that service's binder. */
	@SafeVarargs
	public static void bindServices(Class<? extends Service>... services) {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> cls : services) {
			// Each service is created once, and its binder is the one handed back, so every bind
			// in the test reaches this instance.
			Service service = Robolectric.buildService(cls).create().get();
			Intent bind = new Intent(app, cls);
			// Registered for this explicit intent, so only a bind with a matching intent gets this
			// binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls),
					service.onBind(bind));
		}
	}
}
