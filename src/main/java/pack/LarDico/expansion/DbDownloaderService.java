/*
 * Supplies the expansion downloader service with its license key, salt and alarm receiver class,
 * and logs when it is created and started. The key is read from this package's manifest metadata.
 * Naming DbAlarmReceiver here means alarms the service schedules wake that receiver, which
 * restarts this service.
 */
package pack.LarDico.expansion;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** 
 * This class describes obb file service.
 */
public class DbDownloaderService extends DownloaderService
{
	private static final String META_PUBLIC_KEY = "license-public-key";
	
    @Override
    public String getPublicKey() {
    	try {
    		ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
    		                    PackageManager.GET_META_DATA);
    		
    		ai.metaData.getString(META_PUBLIC_KEY);
    		// A metadata bundle without this key gives null here rather than the error below; only
    		// a missing package throws that error.
    		String publickey = ai.metaData.getString(META_PUBLIC_KEY);
    		
    		return publickey;
    	} catch (PackageManager.NameNotFoundException e) {
    		throw new InternalError("license public key isn't specified in the manifest file");
    	}
    }
    
    private static final byte[] SALT = new byte[] {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    @Override
    public byte[] getSALT() {
    	return SALT;
    }
    
    @Override
    public String getAlarmReceiverClassName() {
    	// Must name the receiver that handles the download alarm, which here is DbAlarmReceiver.
    	return DbAlarmReceiver.class.getName();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
    	Log.d("kiol", "db onstart");
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate()
    {
    	Log.d("kiol", "db oncreate");
    	super.onCreate();
    }
}
