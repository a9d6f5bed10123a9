/*
 * Takes over Activity's managed-dialog calls under Robolectric: each implementation forwards to
 * the framework's own method on the real activity through a reflector, the one-argument showDialog
 * passing a null bundle, so the dialogs come from onCreateDialog(int, Bundle).
 */
package com.cytelin.tuberlog2.host;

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
 * Robolectric's managed dialogs call onCreateDialog(int) only, where Android calls
 * onCreateDialog(int, Bundle), the one MainActivity overrides: the real ones run.
 */
@Implements(Activity.class)
public class ActivityShadow extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	protected void showDialog(int id) {
		// A null bundle, as the framework's one-argument version passes.
		showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls the framework code and not this shadow again, which would loop forever.
		return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
