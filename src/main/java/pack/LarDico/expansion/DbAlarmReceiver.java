/*
 * Receives the download alarm broadcast and asks the expansion downloader library to start
 * DbDownloaderService again if the download still needs it.
 */
package pack.LarDico.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/** 
 * This class lets android start the service after dying (if needed)
 */
public class DbAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
			// A missing package entry is only printed, and the broadcast then ends without
			// starting anything.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(
					context, intent, DbDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
}
