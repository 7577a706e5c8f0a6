package com.talvirio.guard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

/**
 * The host's part that every test and the start share: Robolectric plays the phone, and the platform's
 * SDK-sandbox check is turned off so that ActivityGroup pages and tabs start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	@Before
	public void setUpHost() {
		host();
	}

	public static void host() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}
}
