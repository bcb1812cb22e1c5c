/*
 * Runs a timed splash sequence through one Handler. After a short delay it asks the pack installer
 * to verify the data pack, then either opens the main activity or installs the pack, asking the
 * user first when the pack comes over HTTP instead of as an OBB file. Subclasses supply the asset
 * list or expansion files and the main class. The installer reports back through a listener that
 * either closes the splash after an error delay or opens the main screen.
 */
package pack.LarDico.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import pack.LarDico.R;
import pack.LarDico.expansion.XAPKFile;
import pack.LarDico.ui.installer.HttpPackInstaller;
import pack.LarDico.ui.installer.ObbPackInstaller;
import pack.LarDico.ui.installer.PackInstaller;

/**
 * This class describes abstract splash screen behaviour
 */
public abstract class AbstractSplashScreenActivity extends Activity {
	// Time in milliseconds
	public static final long SPLASH_TIME = 0;
	public static final long VERIFY_TIME = 500;
	public static final long INSTALL_TIME = 500;
	public static final long EXIT_TIME = 500;
	public static final long ERROR_TIME = 5000;
	
	/**
	 * Message codes handled by splashHandler; the delays above, in milliseconds, set when each one
	 * is sent.
	 */
	public static final int STOPSPLASH=0,VERIFYPACK = 1,INSTALLPACK = 2,EXITINSTALL=3;
	
	// Internals
	private final boolean installObbPack;
	private PackInstaller installer = null;

	protected AbstractSplashScreenActivity(boolean installObbPack) {
		this.installObbPack = installObbPack;
	}

	protected abstract String[] getASSETS();
	protected abstract XAPKFile[] getXAPKS();
	protected abstract Class<?> getMainClass();

	/**
	 * The anonymous subclasses forward this activity's abstract getters, so the installers read
	 * the pack list from the concrete splash class.
	 */
	protected PackInstaller createPackInstaller(AbstractSplashScreenActivity splash, PackInstaller.Listener listener) {
		return installObbPack ?
				new ObbPackInstaller(splash, listener) {
					@Override protected XAPKFile[] getxAPKS() { return getXAPKS(); }
				} :
				new HttpPackInstaller(splash, listener) {
					@Override protected String[] getAssets() { return getASSETS(); }
				};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		// On error the splash stays up for ERROR_TIME, 5 s, before closing; on success the main
		// activity opens.
		installer = createPackInstaller(this, new PackInstaller.Listener() {
			@Override public void onError() { splashHandler.sendEmptyMessageDelayed(EXITINSTALL, ERROR_TIME); }
			@Override public void onFinish() { stopSplashScreen(); }
		});
		
		//test orientation portrait ou paysage
		int orientation = this.getResources().getConfiguration().orientation;
		// Locks the current orientation so a rotation cannot recreate the activity during
		// installation.
		if (orientation== Configuration.ORIENTATION_PORTRAIT)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
		this.setContentView(R.layout.splash);
		splashHandler.sendEmptyMessageDelayed(VERIFYPACK, VERIFY_TIME);
	}
	
	public void startInstallPack() {
		if (installObbPack) {
			// OBB packs install without asking; HTTP packs need the user's consent first, and
			// refusing closes the splash after EXIT_TIME.
			splashHandler.sendEmptyMessageDelayed(INSTALLPACK, INSTALL_TIME);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.install_gono);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.response_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					splashHandler.sendEmptyMessageDelayed(INSTALLPACK, INSTALL_TIME);
				}
			});
			builder.setNegativeButton(R.string.response_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					splashHandler.sendEmptyMessageDelayed(EXITINSTALL, EXIT_TIME);
				}
			});
			builder.show();
		}
	}

	@Override
	protected void onDestroy() {
		// A step still pending when the splash is left must not run on the finished activity.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void stopSplashScreen() {
		splashHandler.sendEmptyMessageDelayed(STOPSPLASH,SPLASH_TIME);
	}

	public Handler splashHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case STOPSPLASH:
				Intent mainIntent = new Intent(AbstractSplashScreenActivity.this, getMainClass());
				AbstractSplashScreenActivity.this.startActivity(mainIntent);
				AbstractSplashScreenActivity.this.finish();
				break;
			case VERIFYPACK:
				// A pack that fails verification takes the install path; a verified one opens the
				// main activity at once, since SPLASH_TIME is 0.
				if (!installer.verifyPack()) {
					startInstallPack();
				} else {
					stopSplashScreen();
				}
				break;
			case INSTALLPACK:
				installer.installPack();
				break;
			case EXITINSTALL:
				AbstractSplashScreenActivity.this.finish();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};	
}
