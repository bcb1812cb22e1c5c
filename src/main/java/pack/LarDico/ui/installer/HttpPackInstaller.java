/*
 * Installs a language pack. It copies the listed assets into app-private storage. Then, for each
 * configured language and each letter a to z, it downloads an encrypted zip, decrypts it to a
 * temporary file, unzips the one database inside into the database folder and validates it;
 * databases already present are skipped. installPack shows a non-cancelable progress dialog and
 * runs the work on a new thread. That thread reports through the Handler: message 0 advances the
 * bar by one, and any other code becomes the dialog's message. Subclasses supply only the asset
 * list.
 */
package pack.LarDico.ui.installer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pack.LarDico.PackageInstaller;
import pack.LarDico.R;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.utils.CryptoUtils;

public abstract class HttpPackInstaller implements PackInstaller {

    /**
     * The count of progress ticks received; it is changed only on the handler's thread.
     */
    private int _iUnzipProgress;

    private String DATABASE_PATH = "";

    /**
     * Holds only a suffix until the constructor prefixes it; FORMULE_PATH is then derived from the
     * prefixed value, so the order of those two constructor lines matters.
     */
    private String HTMLFILE_PATH = "/files/";

    private String FORMULE_PATH = "formules/";

    private String DWL_FILENAME = "cz_Larousse";

    private String DWL_EXT = ".zip";

    private String DB_FILENAME = "Larousse";

    private String DB_EXT = ".db";

    /**
     * Character code of 'a': letter index 0 gives 'a' and index 25 gives 'z'.
     */
    private int REF_LT = 97;

    private int NB_LT = 26;

    /**
     * Bound to the thread that builds the installer, so dialog updates run there and not on the
     * worker. A code that maps to resource id 0 is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                _iUnzipProgress++;
                progressDialog.setProgress(_iUnzipProgress);
            } else {
                final int resourceId = PackageInstaller.getMessageResourceId(msg.what);
                if (resourceId != 0) {
                    progressDialog.setMessage(context.getString(resourceId));
                }
            }
        }
    };

    private final Context context;

    private final Listener listener;

    private final String databaseFolder;

    private final String downloadDatabaseUrl;

    protected abstract String[] getAssets();

    private final String[] languages;

    private final int maxProgress;

    private ProgressDialog progressDialog;

    public HttpPackInstaller(final Context context, final Listener listener) {
        this.context = context;
        this.listener = listener;
        databaseFolder = context.getString(R.string.constants_database_folder);
        downloadDatabaseUrl = context.getString(R.string.constants_download_database_url);
        languages = context.getResources().getStringArray(R.array.constants_languages);
        // Two ticks per letter per language, plus one for the asset step. With two languages this
        // is 2 * 2 * 26 + 1 = 105.
        maxProgress = languages.length * 2 * NB_LT + 1;
        progressDialog = new ProgressDialog(context);
        // Gives "/data/data/<package>/files/", and FORMULE_PATH then becomes that path followed by
        // "formules/".
        HTMLFILE_PATH = "/data/data/" + context.getPackageName() + HTMLFILE_PATH;
        FORMULE_PATH = HTMLFILE_PATH + FORMULE_PATH;
        DATABASE_PATH = Environment.getExternalStorageDirectory() + "/Larousse/" + databaseFolder + "/";
    }

    @Override
    public boolean verifyPack() {
        return PackageInstaller.verifyDatabases(context, databaseFolder, Arrays.asList(languages));
    }

    @Override
    public void installPack() {
        // Resets the count so a repeated install starts again from zero.
        _iUnzipProgress = 0;
        final String installTitle = context.getResources().getString(R.string.install_title);
        progressDialog.setTitle(installTitle);
        final String installMsg = context.getResources().getString(R.string.install_msg0);
        progressDialog.setMessage(installMsg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(_iUnzipProgress);
        progressDialog.setMax(maxProgress);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Creates a new thread 
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                File htmlDir = new File(HTMLFILE_PATH);
                // mkdirs returns false when the folder already exists, so isDirectory counts that
                // case as success.
                boolean bOk = htmlDir.mkdirs() || htmlDir.isDirectory();
                for(final String assetFile : getAssets()) {
                    // The non-short-circuit & loads every asset even after one has failed.
                    bOk = bOk & PackageInstaller.loadResource(context,  assetFile);
                }
                // The failure is only shown as a message; the install goes on.
                if (bOk == false) {
                    handler.sendEmptyMessage(PackageInstaller.CODE_ERROR_DOWNLOAD);
                }

                File formuleDir = new File(FORMULE_PATH);
                formuleDir.mkdirs();
                // The single extra tick counted in maxProgress for the asset step.
                handler.sendEmptyMessage(0);

                File dbDir = new File(DATABASE_PATH);
                dbDir.mkdirs();

                final int idStatus = DownloadDecryptUnzipDataBase();
                // A negative status is shown as a message and held for 6 s before the dialog
                // closes. The listener is told on the worker thread: onError after a failure, else
                // onFinish.
                if (idStatus < 0) {
                    // notify the user
                    handler.sendEmptyMessage(idStatus);
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
                progressDialog.dismiss();
                if (idStatus < 0) listener.onError(); else listener.onFinish();
            }
        });
        thread.start();
    }

    /**
     * Downloads the databases for all languages
     */
    public int DownloadDecryptUnzipDataBase() {
        // Returns 0 when every database is in place, otherwise the code of the first failure;
        // installPack treats a negative status as failure.
        try {
            int BUFFER_SIZE = 1024;
            byte data[] = new byte[BUFFER_SIZE];
            final LarousseDatabase db = new LarousseDatabase(context, databaseFolder);
            for (final String language : languages) {
                // The letter whose database already failed validation once.
                int failedLetter = -1;
                for (int iletter = 0; iletter < NB_LT; iletter++) {
                    final char letter = (char) (REF_LT + iletter);

                    // For letter 'c' this is DB_FILENAME + "c_" + language + DB_EXT, and the zip
                    // name below follows the same pattern.
                    String sDBFileName = DB_FILENAME + letter + "_" + language + DB_EXT;
                    File fileName = new File(DATABASE_PATH + sDBFileName);
                    // A database already present still gets its two ticks and the verify message, so
                    // the progress total stays consistent.
                    if (!fileName.exists()) {
                        handler.sendEmptyMessage(PackageInstaller.CODE_INSTALL_DOWNLOAD);
                    } else {
                        handler.sendEmptyMessage(0);

                        handler.sendEmptyMessage(PackageInstaller.CODE_INSTALL_VERIFY);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // nothing to do
                        }
                        handler.sendEmptyMessage(0);
                        continue;
                    }

                    InputStream download = null;
                    try {
                        URL url = null;
                        String dwlFileName = DWL_FILENAME + letter + "_" + language + DWL_EXT;

                        // A malformed URL leaves url null, so openConnection throws and the outer
                        // catch returns the download error.
                        try {
                            url = new URL(downloadDatabaseUrl + dwlFileName);
                        } catch (MalformedURLException e) {
                            // nothing to do
                        }

                        URLConnection connection = url.openConnection();

                        download = new BufferedInputStream(connection.getInputStream());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // nothing to do
                        }
                    } catch (Exception e) {
                        return PackageInstaller.CODE_ERROR_DOWNLOAD;
                    }
                    // First tick for this letter, sent once the download stream is open.
                    handler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(PackageInstaller.CODE_INSTALL_DECRYPT);
                    try {
                        // decrypts the zip;
                        final FileOutputStream fOut;
                        final File zipTemp = new File(DATABASE_PATH + "temp.zip");
                        // Removes any temporary zip left from an earlier letter or run before it
                        // is written again.
                        zipTemp.delete();

                        fOut = new FileOutputStream(DATABASE_PATH + "temp.zip");
                        CryptoUtils.decrypt(download, fOut);
                    } catch (Exception e) {
                        return PackageInstaller.CODE_ERROR_DECRYPT;
                    }

                    handler.sendEmptyMessage(PackageInstaller.CODE_INSTALL_DECOMPRESS);
                    ZipEntry entry;
                    try {
                        // Unzip zip file
                        final InputStream fDownLoadStream = new BufferedInputStream(new FileInputStream(DATABASE_PATH + "temp.zip"));
                        final ZipInputStream zDownLoadStream = new ZipInputStream(fDownLoadStream);

                        // Only the first entry is extracted, and its name, checked by
                        // resolveDatabaseEntry, decides the output file.
                        entry = zDownLoadStream.getNextEntry();
                        FileOutputStream fileLarouseOutput = new FileOutputStream(resolveDatabaseEntry(entry.getName()));
                        int iRead = zDownLoadStream.read(data);
                        while (iRead != -1) {
                            fileLarouseOutput.write(data, 0, iRead);
                            iRead = zDownLoadStream.read(data);
                        }
                        zDownLoadStream.closeEntry();
                        fileLarouseOutput.close();
                        zDownLoadStream.close();
                    } catch (Exception e) {
                        return PackageInstaller.CODE_ERROR_DECOMPRESS;
                    }

                    // removes the zip temp
                    new File(DATABASE_PATH + "temp.zip").delete();

                    handler.sendEmptyMessage(PackageInstaller.CODE_INSTALL_VALIDATE);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }

                    // checks that the db is valid
                    final boolean valid = db.verifyDatabase(language, String.valueOf(letter));

                    // An invalid database is deleted and the same letter is fetched again, once;
                    // a second failure ends the install. iletter−− counters the loop increment.
                    if (!valid) {
                        new File(DATABASE_PATH + entry.getName()).delete();
                        // Example: letter 'c' fails, so failedLetter becomes 2 and iletter drops
                        // to 1. The loop brings it back to 2, and because the file was deleted it
                        // is downloaded again. A second failure on 'c' matches failedLetter and
                        // ends the install.
                        if (failedLetter == iletter) return PackageInstaller.CODE_ERROR_INSTALL;
                        failedLetter = iletter;
                        // Takes back the tick sent after the download, so the retry does not count
                        // twice. The handler's thread does it, as it does every change of the count.
                        handler.post(new Runnable() {
                            public void run() {
                                _iUnzipProgress--;
                            }
                        });
                        iletter--;
                    } else {
                        // Second tick for this letter, sent only once the database is valid.
                        handler.sendEmptyMessage(0);
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            return PackageInstaller.CODE_ERROR_INSTALL;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The target must lie strictly inside the
     * database folder, and the folder itself is rejected. The appended separator stops a sibling
     * such as ".../db2" matching base ".../db". The exception makes the caller return
     * CODE_ERROR_DECOMPRESS.
     */
    private File resolveDatabaseEntry(final String name) throws IOException {
        final File base = new File(DATABASE_PATH).getCanonicalFile();
        // A name such as "../f" resolves to the parent of base and fails the check below.
        final File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Entry outside of database folder: " + name);
        }
        return target;
    }
}
