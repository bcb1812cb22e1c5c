package pack.LarDicoFR;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.database.LarousseHelper;
import pack.LarDico.ui.AbstractMainActivity;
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

	/** The main screen on the installed sample dictionary, as a new process opens it. */
	static ActivityController<AbstractMainActivity> startMainScreen() throws Exception {
		newProcess();
		installSampleDictionary();
		ActivityController<AbstractMainActivity> controller = Robolectric.buildActivity(AbstractMainActivity.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The page the entry's WebView shows. */
	static String page(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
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
