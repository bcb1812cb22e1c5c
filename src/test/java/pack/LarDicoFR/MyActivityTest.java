/*
 * Robolectric tests of the launcher activity's storage-permission gate. With
 * WRITE_EXTERNAL_STORAGE already granted, the activity starts DownloaderActivity and finishes.
 * Without it, the activity requests the permission and keeps the request view hidden until a
 * denial. A denial shows the request and info views, a click on request asks again, and a later
 * grant opens the downloader.
 */
package pack.LarDicoFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	@Test
	public void grantedPermissionGoesToTheDownloader() {
		// The grant is made before the activity is built, so the check in its setup already sees
		// the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, activity.isFinishing());
	}

	@Test
	public void refusedPermissionShowsTheRequestButtonThatAsksAgain() {
		MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		assertEquals(View.GONE, activity.findViewById(R.id.request).getVisibility());

		// Robolectric shows no dialog, so the test answers the recorded request itself, with
		// request code 1 and its permission array.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(View.VISIBLE, activity.findViewById(R.id.request).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());

		activity.findViewById(R.id.request).performClick();
		// A different request object proves the click issued a new request rather than leaving the
		// first one as the last.
		assertNotSame(request, shadow.getLastRequestedPermission());
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(DownloaderActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
