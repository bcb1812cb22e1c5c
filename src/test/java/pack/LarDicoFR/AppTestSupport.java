package pack.LarDicoFR;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.database.LarousseHelper;
import pack.LarDicoFR.host.SampleDictionary;

/** What the tests share: the sample dictionary and the main looper. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The app database helper is a process singleton; each test gets a new process's one. */
	static void newProcess() throws Exception {
		Field instance = LarousseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The databases as an install leaves them on external storage. */
	static File installSampleDictionary() throws Exception {
		File folder = new File(LarousseDatabase.getDatabasePath("FR"));
		SampleDictionary.buildDatabases(folder);
		return folder;
	}

	/** Runs the main looper, with its delayed messages, until the condition holds. */
	static void runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
