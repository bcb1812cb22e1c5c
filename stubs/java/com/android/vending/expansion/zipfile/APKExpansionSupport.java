/*
 * Stand-in for Google Play's APK expansion zip library, which Maven Central does not serve: opens
 * the main and patch expansion files of the app's OBB folder, named and found as Helpers does.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class APKExpansionSupport {

	/** A version of 0 or less asks for no file of that kind; the patch is read before the main file. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		ZipResourceFile zipFile = null;
		for (boolean main : new boolean[] { true, false }) {
			int version = main ? mainVersion : patchVersion;
			String file = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, main, version));
			if (version > 0 && new File(file).exists()) {
				if (zipFile == null) zipFile = new ZipResourceFile(file);
				else zipFile.addPatchFile(file);
			}
		}
		if (zipFile == null) throw new FileNotFoundException("No expansion file for " + ctx.getPackageName());
		return zipFile;
	}
}
