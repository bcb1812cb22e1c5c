/*
 * Subclasses supply the expansion files to check and the screen to open next. onCreate checks each
 * file in the OBB folder. When one is missing, it starts DbDownloaderService and keeps a client
 * stub, which onStart connects and onStop disconnects. The splash opens straight away when every
 * file is there, when the service reports nothing to download, or when the package lookup fails.
 */
package pack.LarDico.expansion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import pack.LarDico.R;

/**
 * Goes on to the splash screen when every expansion file is delivered; otherwise starts
 * DbDownloaderService and shows the state of its download.
 */
public abstract class DbDownloaderActivity extends Activity implements IDownloaderClient {

	/**
	 * Stays null unless a download was started in onCreate, so onStart and onStop do nothing on
	 * the direct path to the splash.
	 */
	private IStub downloaderClientStub;
	private TextView statusText;

	protected abstract XAPKFile[] getXAPKs();
	protected abstract Class<?> getSplashScreenClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The downloader layout is set only on this branch, so statusText is assigned only when a
		// download may run.
		if (!expansionFilesDelivered()) {
			setContentView(R.layout.downloader);
			statusText = (TextView) findViewById(R.id.status_text);
			try {
				// The service's notification brings the user back to this screen.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
						DbDownloaderService.class) != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DbDownloaderService.class);
					// Returning keeps this screen open to show progress; the splash is then opened
					// from onDownloadStateChanged once the state is STATE_COMPLETED.
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A failed lookup of the app's own package falls through to the splash rather than
				// staying on an empty screen.
				Log.e("kiol", "Cannot find own package", e);
			}
		}
		startSplashScreen();
	}

	@Override
	protected void onStart() {
		if (downloaderClientStub != null) downloaderClientStub.connect(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (downloaderClientStub != null) downloaderClientStub.disconnect(this);
		super.onStop();
	}

	/** Every expansion file is in the OBB folder with its listed size. */
	private boolean expansionFilesDelivered() {
		for (XAPKFile xf : getXAPKs()) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			// One missing file, or one whose size differs from mFileSize, is enough to need a
			// download; an empty list counts as delivered.
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) return false;
		}
		return true;
	}

	private void startSplashScreen() {
		startActivity(new Intent(this, getSplashScreenClass()));
		// finish() takes this screen off the back stack, so Back from the splash does not return
		// here.
		finish();
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// Every state other than STATE_FAILED_UNLICENSED shows the waiting text, including
		// STATE_COMPLETED just before the splash opens.
		statusText.setText(newState == STATE_FAILED_UNLICENSED ? R.string.download_unlicensed : R.string.download_waiting);
		if (newState == STATE_COMPLETED) startSplashScreen();
	}
}
