/*
 * Encrypts and decrypts UTF-8 text with AES and hashes strings and files, and toHex writes cipher
 * text and digests as lower-case hex. Both AES methods get their cipher from aes, so the same key
 * string gives the same key in both directions. Both also turn checked errors into
 * IllegalStateException, while the file digest leaves its checked errors to the caller.
 */
package com.gardario.android.tvulite.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request encryption and digests. AES-256 keys are the SHA-256 of the key string; a null key
 * means the app's own local key. Cipher text and digests are lower-case hex.
 */
public class SecurityUtil {

	private static final String CHARSET = "UTF-8";

	public static String aes256Encrypt(String plain, String key) {
		try {
			// Example: a 5-byte text is padded to one 16-byte block and gives 32 hex characters,
			// while a 16-byte text gets a whole padding block, 32 bytes, and gives 64.
			return toHex(aes(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(CHARSET)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String aes256Decrypt(String hex, String key) {
		try {
			return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Hex2Bytes.convert(hex)), CHARSET);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher aes(int mode, String key) throws GeneralSecurityException, IOException {
		// SHA-256 yields 32 bytes whatever the length of the key string, so the AES key is always
		// 256 bits.
		String keyStr = key == null ? Constants.APP_PACKAGE : key;
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(keyStr.getBytes(CHARSET));
		// ECB mode uses no IV, so the same text and key give the same hex every time.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher;
	}

	/**
	 * 32 hex chars, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
	 */
	public static String md5Encrypt(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(CHARSET)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hex digest of the file's content with the given algorithm, e.g. "SHA-512".
	 */
	public static String encrypt2HexStr(File file, String algorithm)
			throws GeneralSecurityException, IOException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		} finally {
			// Runs even when a read throws, so the stream is closed on both paths.
			in.close();
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask stops sign extension: for b = -1, (b >> 4) is still -1, & 0xf makes it 15,
			// and the byte prints as "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
