package com.talnora.android.followme.Utils;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt
{
	/**
	 * Decrypts a row that the show server sent encrypted: AES-128/CBC/PKCS5 over the row's JSON,
	 * in Base64, keyed by the SHA-256 of the row's key with an IV from the MD5 of its server id.
	 *
	 * @return the row's JSON; null when it does not decrypt to JSON
	 */
	public static JSONObject decryptServerJson(Context context, String serverId, String decryptKey, String encryptedAsJson)
	{
		try
		{
			// SHA-256 gives 32 bytes; only the first 16 are kept, making an AES-128 key.
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(decryptKey.getBytes("UTF-8")), 16);
			// MD5's 16 bytes match the AES block size the IV needs.
			byte[] iv = MessageDigest.getInstance("MD5").digest(serverId.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return new JSONObject(new String(cipher.doFinal(Base64.decode(encryptedAsJson, Base64.DEFAULT)), "UTF-8"));
		} catch (Exception e)
		{
			// Any failure, including bad Base64, wrong key, bad padding, text that is not JSON or
			// a null argument, ends here.
			return null;
		}
	}
}
