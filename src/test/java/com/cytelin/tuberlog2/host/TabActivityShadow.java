package com.cytelin.tuberlog2.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's fake TabActivity: the real one runs.
 */
@Implements(TabActivity.class)
public class TabActivityShadow extends ActivityShadow {
}
