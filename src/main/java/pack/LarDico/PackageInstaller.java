/*
 * Static helpers for installing dictionary content. loadResource copies a file from the htmlfile
 * asset folder into app-private storage if it is not already there. verifyDatabases checks each
 * per-letter database file and deletes the ones that fail. getMessageResourceId turns the step and
 * error codes into string resources. The methods share no state.
 */
package pack.LarDico;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

import pack.LarDico.database.LarousseDatabase;

public class PackageInstaller {
	
    private static final String TAG = "kiol";
    
    public static final int CODE_ZERO = 0x00;
	
    public static final int CODE_INSTALL_DOWNLOAD = 0x01;
    public static final int CODE_INSTALL_DECRYPT = 0x02; 
    public static final int CODE_INSTALL_DECOMPRESS = 0x03;
    public static final int CODE_INSTALL_VALIDATE = 0x04;
    public static final int CODE_INSTALL_VERIFY = 0x05;
	
    /**
     * Error codes are the negatives of the step codes, so the sign separates failure from
     * progress; both sets are resolved by getMessageResourceId.
     */
    public static final int CODE_ERROR_DOWNLOAD = -0x01;
    public static final int CODE_ERROR_DECRYPT = -0x02;
    public static final int CODE_ERROR_DECOMPRESS = -0x03;
    public static final int CODE_ERROR_INSTALL = -0x04;
    public static final int CODE_ERROR_ACCESS = -0x05;
    
    private static final String ASSET_HTMLFILE_PATH = "htmlfile";
        
    /**
     * The asset and the private file share one name, e.g. "a.html" is read from htmlfile/a.html
     * and written as a.html.
     */
    public static boolean loadResource(Context context, String fileName){
    	return loadResource(context, fileName, fileName);
    }
    
	/**
	 * Returns true when the destination already exists, without checking its content, or when the
	 * copy completes. Returns false only after an IOException.
	 */
	public static boolean loadResource(Context context, String srcName, String dstName){
		boolean result = true;
		
		if(!context.getFileStreamPath(dstName).exists()) {
			// Copy resource
	    	InputStream in = null;
	    	OutputStream out = null;
	    	try {
	        	in = context.getAssets().open(ASSET_HTMLFILE_PATH+"/"+ srcName);
	        	out = context.openFileOutput(dstName, Context.MODE_PRIVATE);
	        	IOUtils.copy(in, out);
			} catch (IOException e) {
				Log.e(TAG,"Error while extracting resources",e);
				// A partial copy would pass the exists check above on the next call.
				context.deleteFile(dstName);
	        	result = false;
			}finally{
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
		return result;
	}
    
    /**
     * Checks 26 files per language, one for each letter a to z, so two languages mean 52 checks.
     * The loop does not stop at the first failure, so every bad file is logged. Gives false if the
     * directory or any file fails; an empty language list gives true whenever the directory
     * exists.
     */
    public static boolean verifyDatabases(Context packageContext, String databaseHashCode, List<String> languages){
		final String databasePath = LarousseDatabase.getDatabasePath(databaseHashCode);
		File databaseDirectory = new File(databasePath);
	    boolean result = databaseDirectory.exists();
	    if(result){
	    	LarousseDatabase bddLar = new LarousseDatabase(packageContext, databaseHashCode);
	    	for(String language: languages) {
		    	for(char i='a' ; i<='z' ; i++){
					final String resourceFileName = LarousseDatabase.getDatabaseName(language, String.valueOf(i));
					File resource = new File(databaseDirectory, resourceFileName);
					if(!resource.exists()){
						Log.e(TAG, "database "+resource.getName()+" doesn't exists");
						result = false;
					}else if(!bddLar.verifyDatabase(language, String.valueOf(i))){
						Log.e(TAG, "database "+resource.getName()+" is corrupted");
						// Once deleted, a corrupted file is reported as missing on the next run.
						resource.delete();
						result = false;
					}
		    	}
	    	}
	    }
		return result;
    }
    
    /**
     * Codes with no case, CODE_ZERO included, give 0, which is not a valid resource id.
     */
    public static int getMessageResourceId(int code){
    	switch (code) {
			case CODE_ERROR_ACCESS:
				return R.string.installacces_error;
			case CODE_ERROR_DECOMPRESS:
				return R.string.installunzip_error;
			case CODE_ERROR_DECRYPT:
				return R.string.installdecrypt_error;
			case CODE_ERROR_DOWNLOAD:
				return R.string.installdownload_error;
			case CODE_ERROR_INSTALL:
				return R.string.installsizenet_error;
			case CODE_INSTALL_DOWNLOAD:
				return R.string.install_msg1;
			case CODE_INSTALL_DECRYPT:
				return R.string.install_msg2;
			case CODE_INSTALL_DECOMPRESS:
				return R.string.install_msg3;
			case CODE_INSTALL_VALIDATE:
				return R.string.install_msg4;
			case CODE_INSTALL_VERIFY:
				return R.string.install_msg5;
		}
    	return 0;
    }
}
