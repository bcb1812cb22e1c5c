/*
 * Stand-in for Google Play's APK expansion zip library, which Maven Central does not serve: reads
 * the entries of one or more expansion zip files, a patch file's entries before the main file's.
 */
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

	private final LinkedList<ZipFile> zipFiles = new LinkedList<ZipFile>();

	public ZipResourceFile(String zipFileName) throws IOException {
		addPatchFile(zipFileName);
	}

	public void addPatchFile(String zipFileName) throws IOException {
		zipFiles.addFirst(new ZipFile(zipFileName));
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		for (ZipFile zipFile : zipFiles) {
			ZipEntry entry = zipFile.getEntry(assetPath);
			if (entry != null) return zipFile.getInputStream(entry);
		}
		throw new FileNotFoundException(assetPath);
	}
}
