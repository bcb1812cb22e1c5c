/*
 * Stand-in for Google Play's downloader library, which Maven Central does not serve: the link
 * between a client and the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
	void connect(Context c);
	void disconnect(Context c);
}
