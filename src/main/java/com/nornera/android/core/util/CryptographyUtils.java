/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the fixed key and
 * iv fields for every call. The ciphertext is carried as Base64 text without line breaks.
 * Encryption runs the cipher and then Base64-encodes the result; decryption reverses those two
 * steps. So decrypt accepts only strings that encrypt produced with the same key and iv.
 */
package com.nornera.android.core.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptographyUtils
{
	private final static byte[] iv = "AAAAAAAAAAAAAAAA".getBytes();
	private final static byte[] key = "PLACEHOLDER_KEY!".getBytes();

	private CryptographyUtils()
	{

	}

	// Encrypting

	static String encryptBytes( byte[] input ) throws GeneralSecurityException
	{
		byte[] encodedBytes = Base64.encode(doCipher( Cipher.ENCRYPT_MODE, input ), Base64.NO_WRAP);
		return new String(encodedBytes).trim();
	}

	/**
	 * A new Cipher is created and initialised on each call, so callers share no cipher state.
	 * Corrupt ciphertext or bad padding surfaces from doFinal as a GeneralSecurityException.
	 */
	private static byte[] doCipher( int cipherOpMode, byte[] input ) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(cipherOpMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] outputBytes = cipher.doFinal(input);
		return outputBytes;
	}

	// Decrypting

	static String decryptBytes( byte[] input ) throws GeneralSecurityException
	{
		byte[] encodedBytes = doCipher( Cipher.DECRYPT_MODE, (Base64.decode(input, Base64.NO_WRAP)) );
		// trim strips leading and trailing whitespace from the plaintext, so such characters in
		// the original string do not survive a round trip.
		return new String(encodedBytes).trim();
	}

	public static String decrypt( String input ) throws GeneralSecurityException
	{
		return decryptBytes(input.getBytes());
	}

	public static <T extends Collection<String>> void decrypt( T input, T output )
			throws GeneralSecurityException
	{
		output.clear();

		for (String value : input)
		{
			output.add(decrypt(value));
		}
	}

	public static String encrypt( String input ) throws GeneralSecurityException
	{
		return encryptBytes(input.getBytes());
	}

	public static <T extends Collection<String>> void encrypt( T input, T output )
			throws GeneralSecurityException
	{
		output.clear();

		for (String value : input)
		{
			output.add(encrypt(value));
		}
	}

}
