package com.mobile.bizo.common;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds managed dialogs with the one-argument onCreateDialog(int), so
 * the app's onCreateDialog(int, Bundle) (consent, age, Batch dialogs) is never reached. With
 * {@code @Config(shadows = ManagedDialogShadow.class)} the platform's own showDialog/dismissDialog
 * run instead, as on a device.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Override
	@Implementation
	protected void showDialog(int id) {
		// The one-argument form goes through the Bundle form with null, as Activity itself does.
		reflector(ActivityDirect.class, activity).showDialog(id, null);
	}

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, activity).showDialog(id, args);
	}

	@Override
	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDirect.class, activity).dismissDialog(id);
	}

	@Override
	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDirect.class, activity).removeDialog(id);
	}
}
