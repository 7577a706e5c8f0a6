/*
 * Tests the root paths through RootDevice: GuardService finding root through su, an iptables
 * reject rule added and removed with ScriptRunner, kill through NativeManager.exec, and
 * NativeManager's APK scan. RootDevice is reset before each test. RootDevice.file gives the files
 * holding the device's process list, iptables rules and storage, which the tests seed and read
 * back.
 */
package com.talvirio.guard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.support.NativeManager;
import com.talvirio.guard.util.FileUtil;
import com.talvirio.guard.util.ScriptRunner;

/** Root through the stand-in phone: su, iptables, kill and the APK scan. */
public class RootTest extends HostTest {

	@Before
	public void resetDevice() throws Exception {
		RootDevice.reset();
	}

	@Test
	public void serviceFindsRootThroughSu() {
		Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
		assertTrue(GuardService.isServiceAlive());
		// Both checks must hold once the start command has run.
		assertTrue(GuardService.isFoxRootServiceAlive());
	}

	@Test
	public void rejectRuleIsAddedThenRemoved() throws Exception {
		// The service's way: the app's iptables resource copied to its bin folder and run as $IPTABLES.
		Context app = RuntimeEnvironment.getApplication();
		File iptables = new File(app.getDir("bin", 0), "iptables_armv5");
		FileUtil.copyRawFile(app, "iptables_armv5", iptables.getAbsolutePath(), "755");
		String header = "IPTABLES=" + iptables.getAbsolutePath() + "\n";
		String rule = "-A 17foxGuard-3g -m owner --uid-owner 10050 -j REJECT";
		StringBuilder out = new StringBuilder();
		// The chain is created only if listing it fails, and the script exits 2 if creation fails;
		// the rule is then appended and the chain listed into out, so exit 0 plus REJECT in out
		// means every step passed.
		assertEquals(0, ScriptRunner.runScript(app, header
				+ "$IPTABLES -L 17foxGuard-3g >/dev/null 2>/dev/null || $IPTABLES --new 17foxGuard-3g || exit 2\n"
				+ "$IPTABLES -A 17foxGuard-3g -m owner --uid-owner 10050 -j REJECT || exit\n"
				+ "$IPTABLES -L 17foxGuard-3g\n", out, true));
		assertTrue(out.toString(), out.toString().contains("REJECT"));
		// The rules file holds the rule in the same form that -A was given.
		assertTrue(rules().contains(rule));

		// No output buffer is passed; the rule's absence is read from the rules file.
		assertEquals(0, ScriptRunner.runScript(app,
				header + "$IPTABLES -D 17foxGuard-3g -m owner --uid-owner 10050 -j REJECT || exit", null, true));
		assertFalse(rules().contains(rule));
		// A second removal finds no rule and the script's "|| exit" passes iptables' code on.
		assertEquals(1, ScriptRunner.runScript(app,
				header + "$IPTABLES -D 17foxGuard-3g -m owner --uid-owner 10050 -j REJECT || exit", null, true));
	}

	@Test
	public void execKillEndsTheProcess() throws Exception {
		File list = RootDevice.file("processes");
		Files.write(list.toPath(), "4321 com.example.game\n4400 com.example.mail\n".getBytes());
		NativeManager.exec("kill 4321", false);
		// Polls the process list up to 100 times at 50 ms until pid 4321 is gone.
		for (int i = 0; i < 100 && new String(Files.readAllBytes(list.toPath())).contains("4321"); i++) {
			Thread.sleep(50);
		}
		// Only the killed line is removed, and the other line stays byte for byte.
		assertEquals("4400 com.example.mail\n", new String(Files.readAllBytes(list.toPath())));
	}

	@Test
	public void scanApksCallsBackForEachApk() throws Exception {
		File dir = RootDevice.file("/mnt/sdcard/Download");
		dir.mkdirs();
		new File(dir, "game.apk").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		ScanTarget target = new ScanTarget();
		// The scan starts above Download and descends into it; only the .apk file is reported, by
		// absolute path.
		NativeManager.scanApks("/mnt/sdcard", target);
		assertEquals(1, target.found.size());
		assertEquals(new File(dir, "game.apk").getAbsolutePath(), target.found.get(0));
	}

	private static String rules() throws Exception {
		return new String(Files.readAllBytes(RootDevice.file("iptables.rules").toPath()));
	}

	/**
	 * Nothing in this file calls onScanResult, so found holds only what the scan reports.
	 */
	static class ScanTarget {
		final List<String> found = new ArrayList<String>();

		private void onScanResult(String path) {
			found.add(path);
		}
	}
}
