package com.talvirio.guard.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import android.app.ActivityManager;
import android.os.Debug;

/**
 * Stand-in (stubs/), the host's part: the phone's ActivityManager reports the stand-in phone's processes
 * (RootDevice's process list) and their memory, and killBackgroundProcesses ends a package's processes there,
 * so a process ended by either the stand-in kill or the system is gone from the next listing. The rest is
 * Robolectric's ShadowActivityManager. Registered for every test in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {

	@Implementation
	@Override
	protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String[] p : processes()) {
			list.add(new ActivityManager.RunningAppProcessInfo(p[1], Integer.parseInt(p[0]), new String[] { p[1] }));
		}
		return list;
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
		List<String[]> processes = processes();
		for (int i = 0; i < pids.length; i++) {
			result[i] = new Debug.MemoryInfo();
			for (String[] p : processes) {
				if (p[0].equals(String.valueOf(pids[i]))) {
					result[i].dalvikPrivateDirty = Integer.parseInt(p[2]);
				}
			}
		}
		return result;
	}

	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		try {
			RootDevice.end(packageName);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static List<String[]> processes() {
		try {
			return RootDevice.processes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
