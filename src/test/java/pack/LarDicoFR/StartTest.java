/*
 * Robolectric tests of the start-up chain, from the expansion file check to the main screen.
 * DownloaderActivity either goes to SplashScreen, when the main expansion file has its listed
 * size, or starts DbDownloaderService. That service's licence check is refused, and only a
 * completed download state moves on. SplashScreen installs the per-letter FR databases from the
 * expansion file and opens the main activity, or shows an error and closes when the file is
 * missing. PackageInstaller.verifyDatabases checks the installed set. Several tests share one
 * setup: SampleDictionary.writeObb builds the file into the temporary work folder, and each test
 * starts with AppTestSupport.newProcess().
 */
package pack.LarDicoFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pack.LarDico.PackageInstaller;
import pack.LarDico.expansion.DbAlarmReceiver;
import pack.LarDico.expansion.DbDownloaderService;
import pack.LarDico.ui.AbstractMainActivity;
import pack.LarDicoFR.host.SampleDictionary;

/** From the expansion file check to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * SampleDictionary builds its per-letter databases here before packing them, and JUnit removes
	 * the folder after each test.
	 */
	@Rule public TemporaryFolder work = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void missingExpansionFileStartsTheDownloadWhoseLicenceIsRefused() {
		// No expansion file was written, so the activity starts the download service and stays
		// open.
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DbDownloaderService.class.getName(), started.getComponent().getClassName());
		assertFalse(activity.isFinishing());

		// The service is built from the exact intent the activity sent. startCommand(0, 1) runs
		// its licence check, whose refusal reaches the activity as the download_unlicensed status
		// text, with no activity started.
		DbDownloaderService service = Robolectric.buildService(DbDownloaderService.class, started).create().startCommand(0, 1).get();
		assertEquals("PLACEHOLDER_NOT_A_KEY", service.getPublicKey());
		TextView status = activity.findViewById(R.id.status_text);
		assertEquals(app.getString(R.string.download_unlicensed), status.getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A completed state alone is enough to move on to the splash, although no file was
		// delivered.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmRestartsTheDownloadService() {
		// An empty broadcast intent is enough for the receiver to start the download service
		// again.
		new DbAlarmReceiver().onReceive(app, new Intent());
		assertEquals(DbDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deliveredExpansionFileGoesToTheSplashOnlyWithItsListedSize() throws Exception {
		// writeObb pads the zip so its length equals the size listed in AppConfig.XAPKS[0].
		File obb = SampleDictionary.writeObb(app, work.getRoot());
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		// Appending one byte makes the file one byte longer than listed. The next check then opens
		// no splash and starts the download instead.
		try (FileOutputStream out = new FileOutputStream(obb, true)) {
			out.write(0);
		}
		activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(DbDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void splashInstallsTheDictionaryFromTheExpansionFile() throws Exception {
		SampleDictionary.writeObb(app, work.getRoot());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The install runs off the test thread, so this waits up to 60 seconds. peek leaves the
		// intent in place for the get below.
		AppTestSupport.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 60000);

		assertEquals(AbstractMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		File folder = new File(pack.LarDico.database.LarousseDatabase.getDatabasePath("FR"));
		// 26 files, one database per letter a to z, as SampleDictionary.buildDatabases writes
		// them.
		assertEquals(26, folder.list((dir, name) -> name.endsWith("_fr.db")).length);
		assertTrue(PackageInstaller.verifyDatabases(app, "FR", Arrays.asList("fr")));
	}

	@Test
	public void installedDictionaryOpensTheMainScreenWithoutInstallingUnlessTheSplashIsLeft() throws Exception {
		AppTestSupport.installSampleDictionary();
		// A first splash is run through to destroy. The second gets one second of main-looper time
		// and must start the main activity exactly once, with no dialog.
		Robolectric.buildActivity(SplashScreen.class).setup().pause().stop().destroy();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(AbstractMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void missingExpansionFileShowsTheErrorAndClosesTheSplash() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The wait ends once the progress dialog has moved past its first install_msg0 message.
		// With no expansion file, that next message is installsizenet_error.
		AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& !app.getString(R.string.install_msg0).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()), 10000);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.installsizenet_error), shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		assertFalse(splash.isFinishing());

		// Five more seconds of main-looper time let the splash close on its own, starting no other
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void corruptedDatabaseIsDeletedByTheCheck() throws Exception {
		File folder = AppTestSupport.installSampleDictionary();
		assertTrue(PackageInstaller.verifyDatabases(app, "FR", Arrays.asList("fr")));
		// Overwriting the q database with bytes that are not SQLite makes the check fail and
		// delete that file.
		File corrupted = new File(folder, "Larousseq_fr.db");
		try (FileOutputStream out = new FileOutputStream(corrupted)) {
			out.write("not a database".getBytes());
		}
		assertFalse(PackageInstaller.verifyDatabases(app, "FR", Arrays.asList("fr")));
		assertFalse(corrupted.exists());
	}
}
