package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;

import androidx.security.crypto.EncryptedFile;

import com.solrator.identityGuard.mobile.sdk.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * FileUtils provides functionality to encrypt and decrypt a file on the Android
 * platform.
 *
 */
public class FileUtils {
	/**
	 * Files live in getFilesDir(). Each write keeps the previous content as "<name>.bak", which
	 * decrypt falls back to when the main file is missing or unreadable.
	 */
	private static final String TAG = FileUtils.class.getSimpleName();

	private static EncryptedFile createEncryptedFile(Context context, File file) throws Exception {
		// The aliases name the Keystore master key and the stored keyset. Changing either makes
		// files written earlier undecryptable.
		final String masterKeyAlias = "Entrust_SoftToken";
		final String keysetAlias = "Entrust_SoftToken";

		androidx.security.crypto.MasterKey mainKey =
				new androidx.security.crypto.MasterKey.Builder(context, masterKeyAlias)
						.setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM)
						.build();

		// EncryptedFile will not open output over an existing file, which is why encrypt moves the
		// old file aside first.
		return new EncryptedFile.Builder(context,
				file,
				mainKey,
				EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
				.setKeysetAlias(keysetAlias)
				.build();
	}

	private static SecretKey getKeystoreKey() throws Exception {
		final String keyAlias = "EDC_SoftToken";

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore must be loaded, with a null parameter, before any entry can be read.
		keyStore.load(null);

		KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, null);
		// Returns null when no entry exists under the alias.
		return entry != null ? entry.getSecretKey() : null;
	}

	private static void restoreBackup(File source, File dest) {
		try {
			if (Files.exists(source.toPath())) {
				Logger.info(TAG, "Attempting to restore backup file");
				// Copy then delete, so after a restore the backup is gone. Errors are only logged;
				// callers carry on and fail on the next read instead.
				Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.delete(source.toPath());
				Logger.info(TAG, "Successfully restored backup file");
			} else {
				Logger.info(TAG, "Backup file does not exist. Unable to restore {}", source.getPath());
			}
		} catch (Exception e) {
			Logger.error(e, TAG, "Unable to restore backup file");
		}
	}

	/**
	 * Decrypt a file with no further niceties.
	 *
	 * @param context
	 *            - current context
	 * @param filename
	 *            - the encrypted file to be read
	 * @param fileContentCharset
	 *            - the charset for the decrypted file, will default to
	 *            UTF-8 if null is passed
	 */
	public static String decrypt(Context context, String filename, Charset fileContentCharset)
            throws Exception {
		// A null charset means UTF-8.
		Charset charset = fileContentCharset == null ? StandardCharsets.UTF_8 : fileContentCharset;
		byte[] result = decrypt(context, filename);

		return new String(result, charset);
	}

	/**
	 * Decrypt a file with no further niceties.
	 *
	 * @param context
	 *            - current context
	 * @param filename
	 *            - the encrypted file to be read
	 */
	public static byte[] decrypt(Context context, String filename) throws Exception {
		Logger.info(TAG, "Decrypting file: {}", filename);
		File file = new File(context.getFilesDir(), filename);
		File backupFile = new File(context.getFilesDir(), filename + ".bak");

		// If the main file is missing, the backup is restored first. Only when neither file exists
		// is FileNotFoundException thrown.
		if (!Files.exists(file.toPath())) {
			if (Files.exists(backupFile.toPath())) {
				restoreBackup(backupFile, file);
			} else {
				throw new FileNotFoundException("Unable to decrypt file because it does not exist: " + filename);
			}
		}

		try (InputStream inputStream = createEncryptedFile(context, file).openFileInput()) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int nextByte;
			while ((nextByte = inputStream.read()) != -1) {
				byteArrayOutputStream.write(nextByte);
			}

			byte[] byteList = byteArrayOutputStream.toByteArray();

			Logger.info(TAG, "Successfully decrypted file {}", filename);
			return byteList;
		} catch (Exception e) {
			Logger.error(e, TAG, "Error decrypting file {}", filename);
			// The recursion is bounded. restoreBackup deletes the .bak, so a second failure finds
			// no backup and rethrows.
			if (Files.exists(backupFile.toPath())) {
				restoreBackup(backupFile, file);
				return decrypt(context, filename);
			}

			throw e;
		}
	}

	/**
	 * Delete the specified file
	 *
	 * @param context - current context
	 * @param filename - the file to be deleted
	 */
	public static boolean deleteFile(Context context, String filename) {
		// Removes the named file from getFilesDir() and its "<name>.bak" copy, which decrypt would
		// otherwise restore.
		context.deleteFile(filename + ".bak");
		return context.deleteFile(filename);
	}

    /**
     * Files encrypted under the deleted key can no longer be decrypted.
     */
    public static void deleteSecretKeyFromKeystore(String secretKeyAlias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(secretKeyAlias);
    }

	/**
	 * Encrypt a string to be written to filename
	 *
	 * @param context
	 *            - current context
	 * @param data
	 *            - the string, encoded as UTF-8
	 * @param filename
	 *            - name of the file
	 */
	public static void encrypt(Context context, String data, String filename) throws Exception {
		encrypt(context, data.getBytes(StandardCharsets.UTF_8), filename);
	}

	/**
	 * Encrypt byte array to be written to filename
	 *
	 * @param context
	 *            - current context
	 * @param data
	 *            - the byte array
	 * @param filename
	 *            - name of the file
	 */
	public static void encrypt(Context context, byte[] data, String filename) throws Exception {
		Logger.info(TAG, "Encrypting file: {}", filename);
		File file = new File(context.getFilesDir(), filename);
		File backupFile = new File(context.getFilesDir(), filename + ".bak");

		try {
			if (Files.exists(file.toPath())) {
				// The old content becomes the backup and the original is deleted so that
				// EncryptedFile can create the file anew. After a successful write the .bak is
				// left holding the previous version.
				Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.delete(file.toPath());
			}

			try (OutputStream outputStream = createEncryptedFile(context, file).openFileOutput()) {
				outputStream.write(data);
				outputStream.flush();
			}

			Logger.info(TAG, "Successfully encrypted file: {}", filename);
		} catch (Exception e) {
			Logger.error(e, TAG, "Error encrypting data");
			// Puts the previous content back if the write failed partway, then rethrows.
			restoreBackup(backupFile, file);

			throw e;
		}
	}

	/**
	 * Encrypt file with new master key
	 *
	 * @param oldFilename Old filename
	 * @param newFilename New filename
	 * @return true if encryption succeeds, otherwise false
	 */
	public static boolean encryptWithNewKey(Context context, String oldFilename, String newFilename) {
		try {
			if (!fileExists(context, oldFilename)) {
				return false;
			}

			String data = legacyDecrypt(context, oldFilename);
			if (data == null) {
				return false;
			}

			// The new file is written before the old one is deleted, so a failed encrypt leaves
			// the old file in place. The delete result is ignored.
			encrypt(context, data.getBytes(StandardCharsets.UTF_8), newFilename);
			deleteFile(context, oldFilename);

			return true;
		} catch (Exception e) {
			Logger.error(e, TAG, "Failed to encrypt with new key");
		}

		return false;
	}

	/**
	 * Check to determine whether the file exists
	 *
	 * @param filename Name of the file
	 * @return true it the file exists, otherwise false
	 */
	public static boolean fileExists(Context context, String filename) {
		boolean fileExists = false;

		// fileList covers only this app's files directory and needs an exact name match.
		String[] files = context.fileList();
		for (String file : files) {
			if (file.equals(filename)) {
				fileExists = true;
				break;
			}
		}

		return fileExists;
	}

	/**
	 * Decrypt a file that was encrypted without AndroidX.
	 *
	 * @param context
	 *            - current context
	 * @param filename
	 *            - name of the file
	 */
	public static String legacyDecrypt(Context context, String filename) throws Exception {

		try (FileInputStream fin = context.openFileInput(filename)) {
			Logger.info(TAG, "Decrypting file: {} with size: {}", filename, fin.getChannel().size());

			// Read initialization vector (IV) from file
			byte[] iv = new byte[12];
			// Legacy layout: a 12-byte IV, then AES-GCM ciphertext with a 128-bit tag, read with
			// the alias from getKeystoreKey.
			fin.read(iv);

			// Initialize cipher
			SecretKey secretKey = getKeystoreKey();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));

			// Read the rest of the (encoded) file and decode it
			try (CipherInputStream cin = new CipherInputStream(fin, cipher);
				 InputStreamReader bin = new InputStreamReader(cin);
				 BufferedReader reader = new BufferedReader(bin)) {

				StringBuilder builder = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line breaks, so multi-line content comes back joined without
					// newlines. The reader uses the platform default charset.
					builder.append(line);
				}

				return builder.toString();
			}
		}
	}
}
