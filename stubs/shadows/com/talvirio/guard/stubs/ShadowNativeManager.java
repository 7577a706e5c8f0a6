package com.talvirio.guard.stubs;

import java.io.File;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.talvirio.guard.support.NativeManager;

/**
 * Stand-in (stubs/) for the native library 17veeguard-jni behind NativeManager, which the phone has and this
 * machine has not: only the methods the app calls. exec runs the command through the stand-in su (stubs/root),
 * so it acts on the stand-in phone only; scanApks walks a folder of the stand-in phone (the phone's /mnt/sdcard
 * is RootDevice's mnt/sdcard; a folder that exists as given, such as a test's own, is walked as it is) and calls
 * back onScanResult(String) with the path of each .apk file.
 */
@Implements(NativeManager.class)
public class ShadowNativeManager {

	@Implementation
	protected static void __staticInitializer__() {
		// The library is this stand-in: nothing to load.
	}

	@Implementation
	protected static void exec(String command, boolean blocking) {
		try {
			ProcessBuilder pb = new ProcessBuilder("su", "-c", command).redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			Process process = pb.start();
			process.getOutputStream().close();
			if (blocking) {
				process.waitFor();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected static void scanApks(String path, Object objectToCallback) {
		File dir = new File(path);
		File device = RootDevice.dir();
		if (!path.startsWith(device.getPath())) {
			File mapped = new File(device, path);
			if (mapped.isDirectory() || !dir.isDirectory()) {
				dir = mapped;
			}
		}
		try {
			Method callback = findCallback(objectToCallback.getClass());
			callback.setAccessible(true);
			scan(dir, objectToCallback, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void scan(File dir, Object target, Method callback) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f, target, callback);
			} else if (f.getName().toLowerCase().endsWith(".apk")) {
				callback.invoke(target, f.getAbsolutePath());
			}
		}
	}

	private static Method findCallback(Class<?> cls) throws NoSuchMethodException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod("onScanResult", String.class);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(cls.getName() + ".onScanResult(String)");
	}
}
