package com.talvirio.guard.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in (stubs/): the folder of the stand-in rooted phone that stubs/root/su and its device commands act on,
 * for the tests and the start to prepare and read. It is GUARD_DEVICE when set, else target/device beside the
 * stubs/root/su found first on PATH (as su derives it), else target/device of the working folder.
 * Files there: iptables.rules, processes ("PID NAME KB" a line, KB its private memory), pm.components,
 * pm.installed, pm.uninstalled, and the phone's own folders (its /data/data/x is data/data/x). The host's
 * ActivityManager and PackageManager (ShadowDeviceActivityManager, ShadowDevicePackageManager) read the processes
 * and the component states from here.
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

	/** Starts a process on the stand-in phone. */
	public static void run(int pid, String name, int memoryKb) throws IOException {
		dir().mkdirs();
		Files.write(file("processes").toPath(), (pid + " " + name + " " + memoryKb + "\n").getBytes(),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** The running processes: { pid, name, KB } each. */
	public static List<String[]> processes() throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		File f = file("processes");
		for (String line : f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>()) {
			String[] p = (line.trim() + " 0").split("\\s+");
			if (p.length >= 3) {
				list.add(p);
			}
		}
		return list;
	}

	/** Ends the processes of a package (its name, or name:part), as the system ends background processes. */
	public static void end(String pkg) throws IOException {
		StringBuilder kept = new StringBuilder();
		for (String[] p : processes()) {
			if (!p[1].equals(pkg) && !p[1].startsWith(pkg + ":")) {
				kept.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append('\n');
			}
		}
		Files.write(file("processes").toPath(), kept.toString().getBytes());
	}

	/** The last state that the stand-in pm recorded for a component ("enabled" or "disabled"), else null. */
	public static String componentState(String... names) throws IOException {
		File f = file("pm.components");
		String state = null;
		for (String line : f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>()) {
			String[] c = line.split(" ");
			for (String name : names) {
				if (c.length == 2 && c[0].equals(name)) {
					state = c[1];
				}
			}
		}
		return state;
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
