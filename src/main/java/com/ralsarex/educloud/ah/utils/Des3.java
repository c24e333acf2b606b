/*
 * Encrypts a string with triple DES in CBC mode with PKCS5 padding, using the fixed key and IV
 * constants. It returns the ciphertext as single-line Base64, and any failure in the cipher setup
 * is thrown to the caller.
 */
package com.ralsarex.educloud.ah.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES（CBC）加密后 Base64，用于即时通讯密码和请求的 extend 字段
 */
public class Des3 {

	private final static String SECRET_KEY = "educloud-ah-3des-key-2014";
	private final static String IV = "01234567";
	private final static String ENCODING = "utf-8";

	public static String encode(String plainText) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(SECRET_KEY.getBytes(ENCODING));
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("desede").generateSecret(spec),
				new IvParameterSpec(IV.getBytes(ENCODING)));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(ENCODING));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
