/*
 * Stand-in for the maker's dictionary data: builds the per-letter databases from the sample text
 * source stubs/data/sample_fr.sql and packs them the way the installers read them, as the
 * encrypted cz_Larousse<letter>_fr.zip packs and the main expansion file (OBB) that holds them.
 */
package pack.LarDicoFR.host;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.expansion.XAPKFile;
import pack.LarDico.utils.CryptoUtils;
import pack.LarDicoFR.AppConfig;

public final class SampleDictionary {

	public static final File SQL = new File("stubs/data/sample_fr.sql");

	private SampleDictionary() {
	}

	/** Writes Larousse<letter>_fr.db for a..z into folder; each keeps the adresse rows of its letter. */
	public static void buildDatabases(File folder) throws IOException {
		List<String> statements = new ArrayList<String>();
		StringBuilder statement = new StringBuilder();
		for (String line : Files.readAllLines(SQL.toPath(), StandardCharsets.UTF_8)) {
			statement.append(line).append('\n');
			if (line.endsWith(";")) {
				statements.add(statement.toString());
				statement.setLength(0);
			}
		}
		folder.mkdirs();
		for (char letter = 'a'; letter <= 'z'; letter++) {
			File file = new File(folder, LarousseDatabase.getDatabaseName("fr", letter));
			file.delete();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
			for (String sql : statements) db.execSQL(sql);
			db.delete("adresse", "index_no_accent_nom_adresse NOT LIKE ?", new String[] { letter + "%" });
			db.close();
		}
	}

	/** The encrypted packs by their archive name, cz_Larousse<letter>_fr.zip. */
	public static Map<String, byte[]> packs(File workFolder) throws IOException {
		buildDatabases(workFolder);
		Map<String, byte[]> packs = new LinkedHashMap<String, byte[]>();
		for (char letter = 'a'; letter <= 'z'; letter++) {
			String name = LarousseDatabase.getDatabaseName("fr", letter);
			packs.put(LarousseDatabase.getDatabaseArchive("fr", letter),
					pack(name, Files.readAllBytes(new File(workFolder, name).toPath())));
		}
		return packs;
	}

	/** A pack: the database file zipped under its name, then encrypted. */
	public static byte[] pack(String databaseName, byte[] database) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(databaseName));
			out.write(database);
		}
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		CryptoUtils.encrypt(new ByteArrayInputStream(zip.toByteArray()), encrypted);
		return encrypted.toByteArray();
	}

	/**
	 * Writes the main expansion file of AppConfig.XAPKS into the app's OBB folder, with the packs
	 * as entries and a padding entry that brings it to the listed size.
	 */
	public static File writeObb(Context context, File workFolder) throws IOException {
		XAPKFile xapk = AppConfig.XAPKS[0];
		Map<String, byte[]> packs = packs(workFolder);
		ByteArrayOutputStream withoutPadding = new ByteArrayOutputStream();
		writeZip(withoutPadding, packs, 0);
		File obb = new File(Helpers.generateSaveFileName(context,
				Helpers.getExpansionAPKFileName(context, xapk.mIsMain, xapk.mFileVersion)));
		obb.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(obb)) {
			writeZip(out, packs, (int) (xapk.mFileSize - withoutPadding.size()));
		}
		if (obb.length() != xapk.mFileSize) throw new IOException("OBB size " + obb.length());
		return obb;
	}

	/** Stored entries, so that the padding entry adds exactly its own size. */
	private static void writeZip(OutputStream target, Map<String, byte[]> packs, int paddingSize) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>(packs);
		entries.put("padding", new byte[Math.max(0, paddingSize)]);
		try (ZipOutputStream out = new ZipOutputStream(target)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				CRC32 crc = new CRC32();
				crc.update(e.getValue());
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(e.getValue().length);
				entry.setCrc(crc.getValue());
				entry.setTime(0);
				out.putNextEntry(entry);
				out.write(e.getValue());
			}
		}
	}
}
