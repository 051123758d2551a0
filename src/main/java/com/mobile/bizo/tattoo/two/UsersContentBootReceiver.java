/*
 * Supplies the abstract content boot receiver with a new UsersContentHelper on each
 * createContentHelper call; every other behaviour comes from the base class.
 */
package com.mobile.bizo.tattoo.two;

import android.content.Context;

import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class UsersContentBootReceiver extends AbstractContentBootReceiver
{
	public UsersContentBootReceiver()
	{
		// Empty
	}

	@Override
	public ContentHelper createContentHelper(Context context)
	{
		return new UsersContentHelper();
	}
}
