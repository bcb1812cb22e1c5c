/*
 * Runs the splash screen's install against a local HTTP server bound to the app's download URL,
 * then clicks its dialogs and waits on the main looper. Each test starts from a fresh database
 * helper. The server serves the sample packs and breaks one chosen pack for a set number of
 * requests, which exercises refetching and the error ends. Other cases cover the answer No, a
 * server that is not running, and a truncated encrypted pack.
 */
package pack.LarDicoFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pack.LarDico.PackageInstaller;
import pack.LarDico.expansion.XAPKFile;
import pack.LarDico.ui.AbstractMainActivity;
import pack.LarDico.ui.AbstractSplashScreenActivity;
import pack.LarDico.utils.CryptoUtils;
import pack.LarDicoFR.host.SampleDictionary;

/** The library's HTTP install, against packs served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpInstallTest {

	/** A splash that installs over HTTP, as a dictionary without expansion file has it. */
	public static class HttpSplash extends AbstractSplashScreenActivity {
		/**
		 * Hands the splash the app's own asset list and expansion files, and makes
		 * AbstractMainActivity the screen it opens once the install is done.
		 */
		public HttpSplash() { super(false); }
		@Override protected String[] getASSETS() { return AppConfig.ASSETS; }
		@Override protected XAPKFile[] getXAPKS() { return AppConfig.XAPKS; }
		@Override protected Class<?> getMainClass() { return AbstractMainActivity.class; }
	}

	/**
	 * Holds the sample packs that startServer builds for each test.
	 */
	@Rule public TemporaryFolder work = new TemporaryFolder();
	private Application app;
	private HttpServer server;
	/**
	 * Counts only the requests for badPack, because the && in the handler reaches getAndIncrement
	 * only after the name matches.
	 */
	private final AtomicInteger badPackRequests = new AtomicInteger();
	/**
	 * By default the first request for this pack gets a broken body and the second gets the real
	 * one, so a working install fetches it twice.
	 */
	private String badPack = "cz_Laroussek_fr.zip";
	private int badPackTimes = 1;

	@Before
	public void setUp() throws Exception {
		// Without this reset, a helper left by an earlier test would be reused.
		AppTestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Stops at once, so the next test can bind the same host and port.
		if (server != null) server.stop(0);
	}

	/** Serves the packs at the URL of constants_download_database_url; badPack is broken badPackTimes. */
	private void startServer() throws Exception {
		Map<String, byte[]> packs = SampleDictionary.packs(work.newFolder());
		URL url = new URL(app.getString(R.string.constants_download_database_url));
		// Binds to the host and port taken from the app's own download URL, so the install's
		// requests reach this server without any change to the app.
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			// Strips the context path, which leaves the file name that is looked up in packs.
			String name = exchange.getRequestURI().getPath().substring(url.getPath().length());
			byte[] body = packs.get(name);
			if (name.equals(badPack) && badPackRequests.getAndIncrement() < badPackTimes) {
				body = SampleDictionary.pack(name.substring(3, 15) + ".db", "not a database".getBytes()); // unzips, fails verification
			}
			// Unknown names get a 404, and a length of -1 sends no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private AlertDialog askedToInstall() throws Exception {
		AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the dialog is the install question, not some other alert.
		assertEquals(app.getString(R.string.install_gono), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Waits until the install's progress dialog shows the message. */
	private void progressShows(int message, long timeoutMillis) throws Exception {
		// Matches on the text of the latest progress dialog, so the install's steps can be awaited
		// one by one; String.valueOf also copes with a null message.
		AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && app.getString(message)
				.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())), timeoutMillis);
	}

	@Test
	public void okDownloadsEveryPackAndFetchesABrokenOneAgain() throws Exception {
		startServer();
		HttpSplash splash = Robolectric.buildActivity(HttpSplash.class).setup().get();
		askedToInstall().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The install goes through every pack before it starts the main screen, hence the long
		// bound.
		AppTestSupport.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 150000);

		assertEquals(AbstractMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PackageInstaller.verifyDatabases(app, "FR", Arrays.asList("fr")));
		// Two requests means one broken fetch of cz_Laroussek_fr.zip and one good refetch.
		assertEquals(2, badPackRequests.get());
		for (String asset : AppConfig.ASSETS) assertTrue(asset, app.getFileStreamPath(asset).exists());
	}

	@Test
	public void noClosesTheSplash() throws Exception {
		HttpSplash splash = Robolectric.buildActivity(HttpSplash.class).setup().get();
		askedToInstall().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void serverDownShowsTheDownloadErrorAndEndsTheInstall() throws Exception {
		// startServer is not called here, so nothing listens at the download URL and the first
		// request fails.
		HttpSplash splash = Robolectric.buildActivity(HttpSplash.class).setup().get();
		askedToInstall().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		progressShows(R.string.installdownload_error, 10000);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// The error dialog closes by itself; after that no verified database exists, and the
		// splash finishes without opening the main screen.
		AppTestSupport.runUntil(() -> !progress.isShowing(), 10000);
		assertFalse(PackageInstaller.verifyDatabases(app, "FR", Arrays.asList("fr")));
		AppTestSupport.runUntil(splash::isFinishing, 10000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void packThatKeepsFailingVerificationEndsTheInstallWithAnError() throws Exception {
		badPack = "cz_Laroussea_fr.zip";
		badPackTimes = Integer.MAX_VALUE;
		startServer();
		HttpSplash splash = Robolectric.buildActivity(HttpSplash.class).setup().get();
		askedToInstall().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		progressShows(R.string.installsizenet_error, 20000);
		// The pack is broken on every request, yet only two requests are made, so the install
		// gives up after a single refetch.
		assertEquals(2, badPackRequests.get());

		AppTestSupport.runUntil(splash::isFinishing, 20000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void truncatedPackFailsToDecrypt() throws Exception {
		byte[] pack = SampleDictionary.pack("Laroussea_fr.db", "a database".getBytes());
		// Dropping the last byte of a good pack makes decrypt throw an IOException.
		assertThrows(IOException.class, () -> CryptoUtils.decrypt(new ByteArrayInputStream(pack, 0, pack.length - 1), new ByteArrayOutputStream()));
	}
}
