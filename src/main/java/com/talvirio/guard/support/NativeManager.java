/*
 * Declares static native entry points backed by a JNI library, which the static initializer loads
 * once when the class is first used.
 */
package com.talvirio.guard.support;

import com.talvirio.guard.util.Log;

public class NativeManager {
	public static native void inject(String appName, String apkPath);
	public static native void restore();
	public static native void exec(String path, boolean bBlocking);
	public static native void scanApks(String path, Object objectToCallback);
	public static native int scanPackageCode(String path);
	public static native String getMobileLocation(String mobile);

	static {
		// Catching the link error lets the class still initialize; calls to its native methods
		// then fail when invoked.
		try {
			System.loadLibrary("17veeguard-jni");
        } catch (UnsatisfiedLinkError ule) {
    		Log.e("guarddev", "Could not load native library jni_latinime");
    	}
	}
}
