/*
 * Holds build-wide flags and version constants, a swappable Environment instance answering whether
 * this is production, and the status of the core modules. Each CoreModule keeps a valid flag and
 * an atomic active flag; a module counts as valid only while it and the SDK module are both valid
 * and the SDK version check passes. CoreModulesManager lists the four modules and can reset them
 * all to valid and inactive.
 */
package com.nornera.android.core;

import com.nornera.android.core.annotations.VisibleForTesting;
import com.nornera.android.core.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Environment
{
	public static final boolean DEBUG = false;
	public static final boolean JSON_REFLECTION_DEBUG = false;

	/**
	 * Evaluates to true whatever DEBUG is.
	 */
	public static final boolean DEBUG_CRITICAL_ERROR = DEBUG || true;

	public static final int VERSION_CODE = 30007;
	public static final String VERSION_NAME = "3.0.7";

	/**
	 * Starts true, so debugDeveloper returns true until setDeveloperDebugEnabled(false) is called.
	 */
	private static boolean developerDebugEnabled = true;

	private static Environment instance = new Environment();

	private Environment() { }

	public static boolean debugDeveloper()
	{
		return DEBUG || developerDebugEnabled;
	}

	public static boolean isCommunicationDebug()
	{
		return DEBUG;
	}

	public static boolean isProductionEnvironment()
	{
		return instance.isProductionEnvironmentInstance();
	}

	@VisibleForTesting
	public static void reset()
	{
		instance = new Environment();
	}

	public static void setDeveloperDebugEnabled(boolean enabled)
	{
		developerDebugEnabled = enabled;
	}

	@VisibleForTesting
	public static void setInstance(Environment environment)
	{
		instance = environment;
	}

	/**
	 * True here; tests can install a subclass through setInstance to answer otherwise.
	 */
	public boolean isProductionEnvironmentInstance()
	{
		return true;
	}

	public static class CoreModule implements Module
	{
		private boolean valid = true;

		/**
		 * Starts false because DEBUG is false.
		 */
		private AtomicBoolean active = new AtomicBoolean(DEBUG ?
				true : false);

		@Override
		public boolean isActive()
		{
			return active.get();
		}

		@Override
		public boolean isValid()
		{
			return valid && Environment.CoreModulesManager.SDK.valid && Validator.isValidSDKVersion();
		}

		@Override
		public boolean isValidAndInvalidate()
		{
			// Returns true for only the first caller while both this module and the SDK module are
			// valid, marking this module invalid; unlike isValid it skips the SDK version check.
			// Calling it on SDK itself also makes isValid false for every other module, since each
			// checks SDK's flag.
			boolean result = false;

			if(valid && Environment.CoreModulesManager.SDK.valid)
			{
				this.valid = false;
				result = true;
			}

			return result;
		}

		/**
		 * Every module except the permissions module requires initialization.
		 */
		@Override
		public boolean requiresInitialization()
		{
			return !this.equals(CoreModulesManager.PERMISSIONS);
		}

		@Override
		public void setActive()
		{
			active.set(true);
		}

		@Override
		public void setInactive()
		{
			active.set(false);
		}

		@Override
		public void setInvalid()
		{
			this.valid = false;
		}

		@Override
		public void setValid()
		{
			this.valid = true;
		}
	}

	/**
	 * Class to Manage Core modules status
	 */
	public static final class CoreModulesManager
	{
		/**
		 * Core Sdk module.
		 */
		public static final CoreModule SDK = new CoreModule()
		{
			@Override
			public final String toString()
			{
				return "Sdk";
			}
		};

		/**
		 * Core Error upload module.
		 */
		public static final CoreModule ERROR_UPLOAD = new CoreModule()
		{
			@Override
			public final String toString()
			{
				return "Error Upload";
			}
		};

		public static final CoreModule PERMISSIONS = new CoreModule()
		{
			@Override
			public final String toString()
			{
				return "Permissions";
			}
		};

		public static final CoreModule STORAGE = new CoreModule()
		{
			@Override
			public final String toString()
			{
				return "Storage";
			}
		};

		public static final List<CoreModule> MODULES = new ArrayList<>(Arrays.asList(
				SDK, ERROR_UPLOAD, PERMISSIONS, STORAGE));

		public static void reset()
		{
			for(CoreModule module : MODULES)
			{
				module.setValid();
				module.setInactive();
			}
		}

	}
}
