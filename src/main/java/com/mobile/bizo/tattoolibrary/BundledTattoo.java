/*
 * Resource picture whose label is set to the given file name.
 */
package com.mobile.bizo.tattoolibrary;

public class BundledTattoo extends ResourcePicture {
	public BundledTattoo(int id, String name, String filename) {
		super(id, name, true, 0, false, false);
		setLabel(filename);
	}
}
