/*
 * Names two digest algorithms, with toString giving the standard name string; fromName maps names
 * back.
 */
package com.braneria.sdk.utils;

public enum HashAlgorithm {
	MD5("MD5"),
	SHA1("SHA-1");
	private String name;
	
	HashAlgorithm(String name) {
		this.name = name;
	}
	
	@Override
	public final String toString() {
		return this.name;
	}
	
	public static HashAlgorithm fromName(String n) {
		// Any other name yields MD5, and a null name throws NullPointerException.
		return n.equals("MD5") ? MD5 :
			   n.equals("SHA-1") ? SHA1 :
				   MD5;
	}
}
