package com.cytelin.tuberlog2.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's fake TabSpec: the real one runs.
 */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
