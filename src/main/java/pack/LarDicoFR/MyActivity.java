/*
 * Entry screen that makes sure write access to external storage is granted before handing over to
 * DownloaderActivity. On Android 6.0 and later it checks the permission and asks for it if needed;
 * earlier versions grant it at install time, so it moves on at once. A denial reveals the request
 * and info views so the user can ask again.
 */
package pack.LarDicoFR;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

public class MyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylayout);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				changeActivity();
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

		} else {
			changeActivity();
		}
	}

	private void changeActivity() {

		Intent myIntent = new Intent(this, DownloaderActivity.class);
		startActivity(myIntent);
		// finish removes this screen so Back does not return to it.
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		/* The result array is empty when the request was cancelled */
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			changeActivity();
		else {
			// Reached on denial or on a cancelled request, so the user can retry through request.
			findViewById(R.id.request).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Takes a View so it can serve as a click handler; it reuses request code 1, whose result
	 * comes back to onRequestPermissionsResult.
	 */
	public void request(View view) {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}
}
