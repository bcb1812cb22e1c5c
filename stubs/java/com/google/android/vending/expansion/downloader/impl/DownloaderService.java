/*
 * Stand-in for Google Play's downloader library, which Maven Central does not serve: the download
 * service. Its licence check asks a stand-in for the licence server that always refuses, so it
 * downloads nothing and reports the unlicensed state to its clients.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {

	private static final List<IDownloaderClient> clients = new ArrayList<IDownloaderClient>();

	public abstract String getPublicKey();
	public abstract byte[] getSALT();
	public abstract String getAlarmReceiverClassName();

	public static void addClient(IDownloaderClient client) {
		clients.add(client);
	}

	public static void removeClient(IDownloaderClient client) {
		clients.remove(client);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!licenceServerAllows(getPublicKey(), getSALT())) {
			for (IDownloaderClient client : new ArrayList<IDownloaderClient>(clients)) {
				client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** The licence server can't be reached from here: this stand-in always refuses. */
	private static boolean licenceServerAllows(String publicKey, byte[] salt) {
		return false;
	}
}
