/*
 * Holds an immutable id and name; toString returns only the name, so any list that shows
 * Categories shows their names.
 */
package com.mobile.bizo.tattoolibrary.social;

/**
 * A users content category (one Categories row).
 */
public class Category {

	private final int id;
	private final String name;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
