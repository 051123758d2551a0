package com.mobile.bizo.tattoolibrary.social;

public class UsersContentKey {

	private int id;
	private String name;
	private boolean enabled;
	
	/**
	 * The two-argument form creates the key disabled; use the three-argument form to enable it.
	 */
	public UsersContentKey(int id, String name) {
		this(id, name, false);
	}
	
	public UsersContentKey(int id, String name, boolean enabled) {
		this.id = id;
		this.name = name;
		this.enabled = enabled;
	}

	public String getName()
	{
		return name;
	}

	public int getId()
	{
		return id;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
