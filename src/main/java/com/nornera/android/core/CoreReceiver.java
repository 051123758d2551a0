/*
 * A broadcast receiver that hands each intent to a lazily created Handler, which, only while the
 * SDK module is valid, moves the work onto the thread pool and routes two specific actions to the
 * job scheduler's receive and recovery entry points. The Handler is passed along with that work as
 * its uncaught-exception handler and reports any failure as a critical error against the SDK
 * module.
 */
package com.nornera.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornera.android.core.annotations.VisibleForTesting;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.schedulers.job_scheduler.JobScheduler;
import com.nornera.android.core.util.Factories;
import com.nornera.android.core.util.FactoryManager;
import com.nornera.android.core.util.ThreadPool;

public class CoreReceiver extends BroadcastReceiver
{
	private Handler handler;

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if(handler == null)
		{
			handler = Handler.create();
		}

		handler.onReceive(context, intent);

	}

	public static class Handler implements Thread.UncaughtExceptionHandler
	{
		private final String tag = Logger.makeTag(Handler.class);

		static Handler create()
		{
			// A factory registered for Handler replaces the default, letting a subclass be
			// supplied; with none, a plain Handler is built.
			Factories.EmptyConstructor constructor = (Factories.EmptyConstructor) FactoryManager.getFactory(Handler.class);
			return constructor == null ? new Handler() : (Handler) constructor.newInstance();
		}

		@VisibleForTesting
		protected void onReceive(final Context context, final Intent intent)
		{
			if(Environment.CoreModulesManager.SDK.isValid())
			{
				ThreadPool.execute(new Runnable()
				{
					@Override
					public void run()
					{
						String action = intent.getAction();

						// A null action, or any action other than the two below, is ignored.
						if(action != null)
						{
							switch (action)
							{
								case "com.nornera.android.9YYWSTGWKXE6QF8UUAYJ":
									JobScheduler.onReceive(context, intent);
									break;
								case "com.nornera.android.O4B3O4NJHA6745W3VSFO":
									JobScheduler.onReceiveRecovery(context);
									break;
							}
						}
					}
				}, this);
			}
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable)
		{
			CriticalErrorManager.notifyError(tag, throwable, Environment.CoreModulesManager.SDK, true);
		}
	}

}
