/*
 * Stand-in for Google Play's downloader library, which Maven Central does not serve: starts the
 * download service and connects clients to it, in this process.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/** Called by an activity; the pending intent is handed to the service for its notification. */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return startService(context, new Intent(context, serviceClass).putExtra("pendingIntent", notificationClient));
	}

	/** Called by an alarm receiver with the intent of its broadcast. */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return startService(context, new Intent(context, serviceClass).putExtras(notificationClient));
	}

	/** No download is ever recorded as finished here, so the licence check is always required. */
	private static int startService(Context context, Intent serviceIntent) {
		context.startService(serviceIntent);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
		return new IStub() {
			@Override public void connect(Context c) { DownloaderService.addClient(client); }
			@Override public void disconnect(Context c) { DownloaderService.removeClient(client); }
		};
	}
}
