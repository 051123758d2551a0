/*
 * Computes lowercase hex digests: MD5 of a file's bytes, and SHA-256 or MD5 of a string's bytes.
 * Each method gets a MessageDigest, feeds it the input, and pads the hex form with leading zeros
 * to twice the digest length. Each method returns null when the algorithm is unavailable.
 */
package com.mobile.bizo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper
{
    /**
     * Reads the file in 64 KiB chunks into the digest. A missing file throws before the try block,
     * so there is no stream to close in that case.
     */
    public static String calculateMD5(File file) throws IOException {
        MessageDigest messageDigest;
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e)
        {
            return null;
        }
        InputStream is = new FileInputStream(file);
        byte[] buf = new byte[65536];
        int num;
        try
        {
            while ((num = is.read(buf)) > 0)
            {
                messageDigest.update(buf, 0, num);
            }
            byte[] output = messageDigest.digest();
            String digest = new BigInteger(1, output).toString(16);
            // toString(16) drops leading zeros, so a digest whose first byte is 0x0a gives only 31
            // hex digits. Padding to 32 with spaces and turning those spaces into zeros restores
            // the lost 0.
            digest = String.format("%32s", digest).replace(' ', '0');
            return digest;
        } finally
        {
            try
            {
                // A failure while closing is swallowed, so the digest or the read exception
                // reaches the caller.
                is.close();
            } catch (IOException e)
            {
                // ignore
            }
        }
    }

	/**
	 * Calculates SHA-256 hash base on passed string s.
	 * 
	 * @return Returns SHA-256 hash.
	 */
	public static String calculateSHA256(String s)
	{
		MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }

		// getBytes uses the platform default charset, so the hash of non-ASCII text depends on
		// that charset.
		digest.update(s.getBytes());

		byte[] messageDigest = digest.digest();

		BigInteger number = new BigInteger(1, messageDigest);
		// The width is twice the byte count, 64 for SHA-256, so %064x keeps leading zeros.
		return String.format("%0" + (messageDigest.length << 1) + "x", number);
	}
	
	/**
	 * Calculates MD5 hash base on passed string s.
	 * 
	 * @return Returns MD5 hash.
	 */
	public static String calculateMD5(String s)
	{
		MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }

        digest.update(s.getBytes());
		
		byte[] messageDigest = digest.digest();

		BigInteger number = new BigInteger(1, messageDigest);
		return String.format("%0" + (messageDigest.length << 1) + "x", number);
	}
}
