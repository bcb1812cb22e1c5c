/*
 * Holds one shared AES cipher for encryption and one for decryption, both built once at class load
 * from a fixed key with the BC provider, ECB mode and PKCS7 padding, plus helpers that stream data
 * through them. encrypt and decrypt copy in 1024-byte chunks and close the output when done; the
 * pack installer uses DECRYPT_CIPHER directly.
 */
package pack.LarDico.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

	private static final String TAG = "kiol";
	private static final int BUFFER_SIZE = 1024;

	/**
	 * AES accepts only 16, 24 or 32 key bytes; any other length makes init fail.
	 */
	private static final byte[] KEY_LAR = "CHANGE_ME_AES_KEY_24BYTE".getBytes();
	private static final String ENCRYPTION_PROVIDER = "BC";
	private static final String ENCRYPTION_TRANSFORMATION = "AES/ECB/PKCS7Padding";

	/**
	 * Both stay null if setup fails, since the exception is only logged; they are shared by every
	 * caller.
	 */
	public static Cipher ENCRYPT_CIPHER;
	public static Cipher DECRYPT_CIPHER;

	static {
		try {

			SecretKeySpec key = new SecretKeySpec(KEY_LAR, "AES");
			ENCRYPT_CIPHER = Cipher.getInstance(ENCRYPTION_TRANSFORMATION, ENCRYPTION_PROVIDER);
			DECRYPT_CIPHER = Cipher.getInstance(ENCRYPTION_TRANSFORMATION, ENCRYPTION_PROVIDER);

			ENCRYPT_CIPHER.init(Cipher.ENCRYPT_MODE, key);
			DECRYPT_CIPHER.init(Cipher.DECRYPT_MODE, key);

		} catch(Exception e) {
			Log.e(TAG, "Unable to initialize ciphers", e);
		}
	}

	private CryptoUtils() {
		/* No instances */
		throw new UnsupportedOperationException();
	}

	public static void encrypt(InputStream inputStream, OutputStream outputStream) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			// Closing this stream writes the final padded block and closes outputStream; without
			// it the last block would be lost.
			CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, ENCRYPT_CIPHER);
			// Even empty input produces one full block of padding.
			for(int numRead; (numRead = inputStream.read(buffer)) >= 0;){
				cipherOutputStream.write(buffer, 0, numRead);
			}
			cipherOutputStream.close();
		} catch(IOException e) {
			Log.e(TAG, "Error while encrypting stream", e);
			// Rethrown after logging so callers still see the failure.
			throw e;
		}
	}

	public static void decrypt(InputStream inputStream, OutputStream outputStream) throws IOException {

		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			// Padding is checked and removed when the last block is read.
			CipherInputStream cipherInputStream = new CipherInputStream(inputStream, DECRYPT_CIPHER);
			for(int numRead; (numRead = cipherInputStream.read(buffer)) >= 0; ){
				outputStream.write(buffer, 0, numRead);
			}
			// Only the output is closed; inputStream is left to the caller.
			outputStream.close();
		} catch(IOException e) {
			Log.e(TAG, "Error while decrypting stream", e);
			throw e;
		}
	}
}
