/*
 * Stand-in for Google Play's downloader library, which Maven Central does not serve: the client
 * that follows a download, with only the members this app uses.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
	int STATE_COMPLETED = 1;
	int STATE_FAILED_UNLICENSED = 2;

	void onDownloadStateChanged(int newState);
}
