package com.mobile.bizo.tattoolibrary.social;

public class UsersContentKey {

	private int id;
	private String author;
	private boolean deleted;
	
	/**
	 * The two-argument form creates the key not yet deleted; use the three-argument form to set it
	 * deleted.
	 */
	public UsersContentKey(int id, String author) {
		this(id, author, false);
	}
	
	public UsersContentKey(int id, String author, boolean deleted) {
		this.id = id;
		this.author = author;
		this.deleted = deleted;
	}

	public String getAuthor()
	{
		return author;
	}

	public int getId()
	{
		return id;
	}

	public boolean isDeleted()
	{
		return deleted;
	}
}
