package com.talvirio.guard.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Stand-in (stubs/): the folder of the stand-in rooted phone that stubs/root/su and its device commands act on,
 * for the tests and the start to prepare and read. It is GUARD_DEVICE when set, else target/device beside the
 * stubs/root/su found first on PATH (as su derives it), else target/device of the working folder.
 * Files there: iptables.rules, processes ("PID NAME" a line), pm.components, pm.installed, pm.uninstalled, and
 * the phone's own folders (its /data/data/x is data/data/x).
 */
public class RootDevice {

	public static File dir() {
		String env = System.getenv("GUARD_DEVICE");
		if (env != null && env.length() > 0) {
			return new File(env).getAbsoluteFile();
		}
		String path = System.getenv("PATH");
		if (path != null) {
			for (String entry : path.split(File.pathSeparator)) {
				File su = new File(entry, "su");
				if (su.isFile() && new File(entry, "device/env.sh").isFile()) {
					return new File(su.getAbsoluteFile().getParentFile().getParentFile().getParentFile(), "target/device");
				}
			}
		}
		return new File("target/device").getAbsoluteFile();
	}

	/** A file of the stand-in phone: file("iptables.rules"), or a phone path such as file("/data/data/x/cache"). */
	public static File file(String name) {
		return new File(dir(), name);
	}

	/** Empties the stand-in phone: no rules, processes, records or files. */
	public static void reset() throws IOException {
		Path root = dir().toPath();
		if (!Files.exists(root)) {
			Files.createDirectories(root);
			return;
		}
		try (Stream<Path> walk = Files.walk(root)) {
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				if (!p.equals(root)) {
					Files.delete(p);
				}
			}
		}
	}
}
