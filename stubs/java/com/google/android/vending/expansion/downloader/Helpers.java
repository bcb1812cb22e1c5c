/*
 * Stand-in for Google Play's downloader library, which Maven Central does not serve: names and
 * finds the expansion files in the app's OBB folder.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName) {
		File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
		return new File(obbFolder, fileName).getPath();
	}

	/** True when the file is there with exactly the expected size. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) return true;
			if (deleteFileOnMismatch) file.delete();
		}
		return false;
	}
}
