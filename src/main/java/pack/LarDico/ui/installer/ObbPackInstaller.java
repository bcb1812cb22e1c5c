/*
 * Installs the per-language, per-letter database files from the app's main expansion archive and
 * shows progress in a modal dialog. installPack shows the dialog, then an AsyncTask opens the
 * archive and, for each language and each letter a to z, reads an encrypted entry, decrypts it,
 * unzips its first entry to a file and verifies the result. Step counts reach the dialog through
 * onProgressUpdate, while status text goes through progressHandler. The task stops at the first
 * failure and returns an error code, and onPostExecute then calls the listener's onError, or
 * dismisses the dialog and calls onFinish on success. Subclasses supply only the expansion file
 * list.
 */
package pack.LarDico.ui.installer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

import org.apache.commons.io.IOUtils;

import pack.LarDico.PackageInstaller;
import pack.LarDico.R;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.expansion.XAPKFile;
import pack.LarDico.utils.CryptoUtils;

public abstract class ObbPackInstaller implements PackInstaller {

	private final Context context;
	private final PackInstaller.Listener listener;
	private int maxProgress;
	/**
	 * Created by installPack and then used by the handler and the task callbacks, so neither may
	 * run before installPack.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Built with no Looper argument, so it handles messages on the thread that creates this
	 * installer; the background task posts status codes here so the dialog text changes on that
	 * thread.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int stringId = PackageInstaller.getMessageResourceId(msg.what);
			// A resource id of 0 means the code has no text, and the message is cleared.
			progressDialog.setMessage(stringId == 0 ? null : context.getString(stringId));
		}
	};

	public ObbPackInstaller(Context context, PackInstaller.Listener listener) {
		this.context = context;
		this.listener = listener;
		// One setup step plus two steps (extracted, verified) for each of 26 letters per language;
		// with 2 languages this is 1 + 52 * 2 = 105.
		this.maxProgress = 1 + 52 * context.getResources().getStringArray(R.array.constants_languages).length;
	}

	/**
	 * Only the first entry's version is read, by getXAPKversion.
	 */
	protected abstract XAPKFile[] getxAPKS();

	private int getXAPKversion() {
		// An empty array throws here; during install this happens inside the try and is reported
		// as an access error.
		return getxAPKS()[0].mFileVersion;
	}

	@Override
	public boolean verifyPack() {
		final String databaseFolder = context.getString(R.string.constants_database_folder);
		final List<String> languages = Arrays.asList(context.getResources().getStringArray(R.array.constants_languages));
		return PackageInstaller.verifyDatabases(context, databaseFolder, languages);
	}


	@Override
	public void installPack() {

		// The dialog must exist before the task starts, because the task's callbacks and the
		// handler write to it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.install_title);
		progressDialog.setMessage(context.getString(R.string.install_msg0));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(maxProgress);
		// Not cancelable, so the user cannot close it mid-install; only onPostExecute dismisses
		// it, and only on success.
		progressDialog.setCancelable(false);
		progressDialog.show();

		new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected void onProgressUpdate(Integer... values) {
				progressDialog.setProgress(values[0]);
			}

			@Override
			protected Integer doInBackground(Void... params) {

				// Counts dialog steps; after the setup step it is 1, and it reaches maxProgress
				// only when every database installs.
				int currentProgress = 0;
				final String databaseFolder = context.getString(R.string.constants_database_folder);
				final String databasePath = LarousseDatabase.getDatabasePath(databaseFolder);
				final File databaseDirectory = new File(databasePath);

				/* Check the directory exists */
				if(!databaseDirectory.exists() && !databaseDirectory.mkdirs())
					return PackageInstaller.CODE_ERROR_INSTALL;

				/* Initialize the progress dialog */
				publishProgress(++currentProgress);

				/* Load the OBB expansion file */
				ZipResourceFile expansionFile;

				try {
					// Opens the main expansion archive at the first expansion file's version, with
					// patch version 0.
					expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, getXAPKversion(), 0);
				} catch(Exception e) {
					progressHandler.sendEmptyMessage(PackageInstaller.CODE_ERROR_ACCESS);
					return PackageInstaller.CODE_ERROR_INSTALL;
				}

				/* Copy all the databases */
				LarousseDatabase database = new LarousseDatabase(context, databaseFolder);
				String[] languages = context.getResources().getStringArray(R.array.constants_languages);

				for(String language : languages) {
					// Twenty-six letters per language; this count must match the 52 used for
					// maxProgress.
					for(char letter = 'a'; letter <= 'z'; letter++) {
						final File databaseFile = new File(databaseDirectory, LarousseDatabase.getDatabaseName(language, letter));

						InputStream inputStream = null;
						ZipInputStream zipInputStream = null;
						OutputStream outputStream = null;

						try {
							// The entry name comes from the language and letter; the raw stream is
							// buffered, then decrypted with the shared cipher, then buffered again
							// before unzipping.
							inputStream = new BufferedInputStream(expansionFile.getInputStream(LarousseDatabase.getDatabaseArchive(language, letter)));
							inputStream = new BufferedInputStream(new CipherInputStream(inputStream, CryptoUtils.DECRYPT_CIPHER));
							zipInputStream = new ZipInputStream(inputStream);
							// Positions at the first zip entry only; any later entries in the
							// decrypted archive are ignored.
							zipInputStream.getNextEntry();
							// Opening the output truncates any existing file of the same name.
							outputStream = new BufferedOutputStream(new FileOutputStream(databaseFile));

							/* Extract the database */
							progressHandler.sendEmptyMessage(PackageInstaller.CODE_INSTALL_DECOMPRESS);
							IOUtils.copy(zipInputStream, outputStream);
							zipInputStream.closeEntry();

						} catch(Exception e) {
							// Any failure in opening, decrypting, unzipping or writing stops the
							// whole install; files written for earlier letters stay on disk.
							Log.e("kiol", "database " + databaseFile.getName() + " failed to extract");
							progressHandler.sendEmptyMessage(PackageInstaller.CODE_ERROR_DECOMPRESS);
							return PackageInstaller.CODE_ERROR_INSTALL;
						} finally {
							// Closing the zip stream also closes the decrypting and buffered
							// streams it wraps.
							IOUtils.closeQuietly(zipInputStream);
							IOUtils.closeQuietly(outputStream);
						}

						/* Update the progress dialog */
						publishProgress(++currentProgress);

						/* Verify the database */
						progressHandler.sendEmptyMessage(PackageInstaller.CODE_INSTALL_VALIDATE);

						// A file that fails the check is deleted before the install stops.
						if(!database.verifyDatabase(language, String.valueOf(letter))) {
							Log.e("kiol", "database " + databaseFile.getName() + " is corrupted");
							databaseFile.delete();
							return PackageInstaller.CODE_ERROR_INSTALL;
						} else {
							/* Update the progress dialog */
							publishProgress(++currentProgress);
							progressHandler.sendEmptyMessage(0);
						}
					}
				}

				// Zero marks success; onPostExecute treats only negative values as failure.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer returnCode) {

				// A failed install keeps its message on screen until the splash closes.
				if(returnCode < 0) {
					// Posted after any message sent from the background, so the dialog ends on the
					// text for the returned code.
					progressHandler.sendEmptyMessage(returnCode);
					listener.onError();
				} else {
					progressDialog.dismiss();
					listener.onFinish();
				}
			}

		}.execute();
	}
}
