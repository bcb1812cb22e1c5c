/*
 * Stand-in for Google Play's APK expansion zip library, which Maven Central does not serve: opens
 * the main and patch expansion files of the app's OBB folder.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class APKExpansionSupport {

	/** A version of 0 or less asks for no file of that kind; the patch is read before the main file. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		String packageName = ctx.getPackageName();
		File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		ZipResourceFile zipFile = null;
		for (String kind : new String[] { "main", "patch" }) {
			int version = kind.equals("main") ? mainVersion : patchVersion;
			File file = new File(obbFolder, kind + "." + version + "." + packageName + ".obb");
			if (version > 0 && file.exists()) {
				if (zipFile == null) zipFile = new ZipResourceFile(file.getPath());
				else zipFile.addPatchFile(file.getPath());
			}
		}
		if (zipFile == null) throw new FileNotFoundException("No expansion file in " + obbFolder);
		return zipFile;
	}
}
