/*
 * Copies a raw resource out of the app package to a file path, then sets its mode with a shell
 * chmod. Failures are only printed as stack traces.
 */
package com.talvirio.guard.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

/**
 * File helpers.
 */
public class FileUtil {

	/**
	 * Copies the raw resource named rawName (e.g. "busybox") to destPath and sets its mode with
	 * chmod (e.g. "755").
	 */
	public static void copyRawFile(Context context, String rawName, String destPath, String mode) {
		// The resource is found by name at run time; a name with no matching raw resource gives 0.
		int resId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
		try {
			InputStream in = context.getResources().openRawResource(resId);
			FileOutputStream out = new FileOutputStream(destPath);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			// chmod runs only after both streams are closed, so the whole file is written before
			// its mode changes. waitFor blocks until chmod exits.
			Runtime.getRuntime().exec("chmod " + mode + " " + destPath).waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
