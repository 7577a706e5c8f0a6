/*
 * Writes the script to a fixed file in the app's private bin directory and runs it with sh,
 * directly or through su -c. It collects the combined output, returns the exit status, and deletes
 * the file afterwards in every case.
 */
package com.talvirio.guard.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.content.Context;

/**
 * Runs a shell script through su (as root) or sh, and waits for it.
 */
public class ScriptRunner {

	private static final String SCRIPT_FILE = "script.sh";

	/**
	 * Writes the script to the app's bin folder and runs it. Returns the exit code, or -1 if it could
	 * not be run; stdout and stderr go into res when it is not null.
	 */
	public static synchronized int runScript(Context ctx, String script, StringBuilder res, boolean asroot) {
		File file = new File(ctx.getDir("bin", 0), SCRIPT_FILE);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(script.getBytes());
			out.write("\n".getBytes());
			out.close();

			String[] cmd = asroot ? new String[] { "su", "-c", "sh " + file.getAbsolutePath() }
					: new String[] { "sh", file.getAbsolutePath() };
			// Merging stderr into stdout lets one read loop drain everything, so the process
			// cannot stall on a full, unread error pipe.
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// Closing stdin gives the shell end of input at once, so it never waits for input.
			process.getOutputStream().close();
			InputStream in = process.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				if (res != null) {
					res.append(new String(buf, 0, len));
				}
			}
			in.close();
			return process.waitFor();
		} catch (Exception e) {
			if (res != null) {
				res.append(e.toString());
			}
			return -1;
		} finally {
			file.delete();
		}
	}
}
