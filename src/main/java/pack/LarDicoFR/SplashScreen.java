/*
 * Binds the shared splash screen to this app's asset list and expansion files, and supplies the
 * shared main activity class.
 */
package pack.LarDicoFR;

import pack.LarDico.expansion.XAPKFile;
import pack.LarDico.ui.AbstractMainActivity;
import pack.LarDico.ui.AbstractSplashScreenActivity;

public class SplashScreen extends AbstractSplashScreenActivity {

	public SplashScreen() {
		super(true);
	}

	@Override
	protected String[] getASSETS() {
		return AppConfig.ASSETS;
	}

	@Override
	protected XAPKFile[] getXAPKS() {
		return AppConfig.XAPKS;
	}

	@Override
	protected Class<?> getMainClass() {
		return AbstractMainActivity.class;
	}
}
