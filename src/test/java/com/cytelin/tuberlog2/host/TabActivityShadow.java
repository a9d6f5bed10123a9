package com.cytelin.tuberlog2.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces Robolectric's fake TabActivity: the real one runs.
 */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivity {
}
