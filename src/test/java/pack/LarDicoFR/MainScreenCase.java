package pack.LarDicoFR;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pack.LarDico.ui.AbstractMainActivity;

/** The main screen on the installed sample dictionary, as a new process opens it. */
abstract class MainScreenCase {

	protected ActivityController<AbstractMainActivity> controller;
	protected AbstractMainActivity activity;

	@Before
	public void startMainScreen() throws Exception {
		AppTestSupport.newProcess();
		AppTestSupport.installSampleDictionary();
		controller = Robolectric.buildActivity(AbstractMainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** A rotation: the activity is saved, destroyed and created again. */
	protected void rotate() {
		controller.recreate();
		activity = controller.get();
		idle();
	}

	/** The page the entry's WebView shows. */
	protected String page() {
		return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
	}
}
