package com.braneria.sdk.utils;

/**
 * Enum names differ from the algorithm names; toString returns the name to pass to MessageDigest.
 */
public enum HashUtil$Algorithm {
	MD5("MD5"),
	SHA1("SHA-1");
	private String name;
	
	HashUtil$Algorithm(String name) {
		this.name = name;
	}
	
	@Override
	public final String toString() {
		return this.name;
	}
	
	/**
	 * Any unrecognized name falls back to MD5; a null name throws NullPointerException.
	 */
	public static HashUtil$Algorithm fromName(String n) {
		return n.equals("MD5") ? MD5 :
			   n.equals("SHA-1") ? SHA1 :
				   MD5;
	}
}
