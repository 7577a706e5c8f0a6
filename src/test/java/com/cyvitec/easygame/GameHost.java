/*
 * Prepares each game center test: before it, a StubServer is started, external storage is reported
 * mounted, and the store file's path is published under the system property EasyPlayService.STORE;
 * after it, the server is stopped. Subclasses rewrite the store with store(), wait on background
 * work with waitFor(), and build payloads with data().
 */
package com.cyvitec.easygame;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;
import android.os.Looper;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.stubs.StubServer;
import com.vee.easyplay.service.EasyPlayService;

/** The game center's tests: the server stand-in, the store stand-in's file and a mounted SD card. */
public abstract class GameHost extends HostTest {
	protected StubServer server;
	protected File store = new File("target/easyplay/test-store.json").getAbsoluteFile();

	@Before
	public void setUpGame() throws Exception {
		server = StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty(EasyPlayService.STORE, store.getPath());
		// Every test starts with this rewards member; calling store() again overwrites the whole
		// file.
		store(" \"rewards\": {\"1\": 5}");
	}

	@After
	public void tearDownGame() {
		server.stop();
	}

	/** Writes the store stand-in's file: the JSON object's members. */
	protected void store(String members) throws Exception {
		store.getParentFile().mkdirs();
		FileWriter out = new FileWriter(store);
		// The braces are added here, so members must already be valid JSON member syntax.
		out.write("{" + members + "}");
		out.close();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 500 rounds of draining the main looper and sleeping 10 ms, about five seconds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last drain and check, so a condition met during the final sleep still passes.
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	protected static byte[] data(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Bytes cycle through 1 to 251 and are never zero, so a zero byte in a downloaded file
			// can only be one the test wrote.
			data[i] = (byte) (i % 251 + 1);
		}
		return data;
	}
}
