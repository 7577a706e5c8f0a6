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
	 * Tests whether packagename is a whole line of the bundled filter text. The filter is loaded
	 * once per process.
	 */
	public static boolean isApk(Context context, String packagename) {
		if (apkFilter == null) {
			loadFilter(context);
		}

		Log.e(TAG, " apkFilter.toString() " + apkFilter.toString());
		// Each listed name stands between line breaks, so only a whole listed name matches.
		return apkFilter.toString().contains("\n" + packagename + "\n");
	}

	private static void loadFilter(Context context) {

		try {
			InputStream input = context.getResources().openRawResource(
					R.raw.apkfilter);
			// Decoded with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			apkFilter = new StringBuilder("\n");
			String line = null;
			// One name a line, each followed by a line break.
			while (null != (line = br.readLine())) {
				char[] chars = line.toCharArray();
				for (int i = 0; i < chars.length; i++)
					apkFilter.append(chars[i]);
				apkFilter.append('\n');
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
