/*
 * Makes TabHost's four-argument constructor run the framework's own code on the real object under
 * Robolectric, in place of the shadowed one.
 */
package com.cytelin.tuberlog2.host;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Replaces Robolectric's fake TabHost: the real one runs, constructor included.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

	@RealObject
	private TabHost realTabHost;

	@Implementation
	protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		// Passes the same four arguments with their declared types, so the matching real
		// constructor is found.
		Shadow.invokeConstructor(TabHost.class, realTabHost,
				ClassParameter.from(Context.class, context),
				ClassParameter.from(AttributeSet.class, attrs),
				ClassParameter.from(int.class, defStyleAttr),
				ClassParameter.from(int.class, defStyleRes));
	}
}
