/*
 * Points the shared downloader activity at this app's expansion files and at SplashScreen.
 */
package pack.LarDicoFR;

import pack.LarDico.expansion.DbDownloaderActivity;
import pack.LarDico.expansion.XAPKFile;

public class DownloaderActivity extends DbDownloaderActivity {
	@Override
	protected XAPKFile[] getXAPKs() {
		return AppConfig.XAPKS;
	}

	@Override
	protected Class<?> getSplashScreenClass() {
		return SplashScreen.class;
	}
}
