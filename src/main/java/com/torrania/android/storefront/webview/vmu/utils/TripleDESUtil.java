/*
 * Encrypts and decrypts strings with Triple DES under one key fixed at construction: encrypt turns
 * UTF-8 text into Base64 without line breaks and decrypt reverses both steps, so under the same
 * key a result of encrypt decrypts back to its input.
 */
package com.torrania.android.storefront.webview.vmu.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) of the store server's protocol,
 * with the cipher text as Base64 on one line.
 */
public class TripleDESUtil {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	private final SecretKey key;

	/**
	 * DESedeKeySpec uses the first 24 bytes of the key's UTF-8 form and throws InvalidKeyException
	 * if there are fewer, so a key must encode to at least 24 bytes.
	 */
	private TripleDESUtil(String key) throws Exception {
		this.key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(
				new DESedeKeySpec(key.getBytes(CHARSET)));
	}

	public static TripleDESUtil getInstance(String key) throws Exception {
		return new TripleDESUtil(key);
	}

	public String encrypt(String text) throws Exception {
		// A new Cipher for each call keeps concurrent calls from sharing one cipher's state.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// For example, a 10-byte input pads to 16 bytes, which Base64 writes as 24 characters.
		return Base64.encodeToString(cipher.doFinal(text.getBytes(CHARSET)), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), CHARSET);
	}
}
