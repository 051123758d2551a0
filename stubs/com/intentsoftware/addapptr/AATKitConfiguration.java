/* Stand-in for AATKit's initial configuration: the application and the delegate. */
package com.intentsoftware.addapptr;

import android.app.Application;

public class AATKitConfiguration extends AATKitRuntimeConfiguration {
	final Application application;
	AATKit.Delegate delegate;

	public AATKitConfiguration(Application application) {
		this.application = application;
	}

	public void setUseDebugShake(boolean useDebugShake) {
	}

	public void setDelegate(AATKit.Delegate delegate) {
		this.delegate = delegate;
	}
}
