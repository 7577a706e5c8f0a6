package com.talvirio.guard.util.notificationmgr;

import android.content.Context;

import com.talvirio.guard.R;
import com.talvirio.guard.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ApkFilter {
	private static final String TAG = "ApkFilter";
	private static StringBuilder apkFilter = null;

	/**
	 * Tests whether packagename appears anywhere in the bundled filter text. The filter is loaded
	 * once per process.
	 */
	public static boolean isApk(Context context, String packagename) {
		if (apkFilter == null) {
			loadFilter(context);
		}

		Log.e(TAG, " apkFilter.toString() " + apkFilter.toString());
		// This is a substring test, so an empty name always matches, and so does part of a longer
		// listed name.
		boolean result = apkFilter.toString().contains(packagename);
		if (result)
			result = true;
		else
			result = false;

		return result;
	}

	private static void loadFilter(Context context) {

		try {
			InputStream input = context.getResources().openRawResource(
					R.raw.apkfilter);
			// Decoded with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			apkFilter = new StringBuilder();
			String line = null;
			// Lines are joined without separators, so lines "ab" and "cd" also match "bc".
			while (null != (line = br.readLine())) {
				char[] chars = line.toCharArray();
				for (int i = 0; i < chars.length; i++)
					apkFilter.append(chars[i]);
			}
			br.close();
			input.close();
		} catch (Exception e) {
			// If loading fails before the builder is created, apkFilter stays null and isApk
			// throws on toString().
			System.out.println("FileNotFoundException");
		}
	}

}
