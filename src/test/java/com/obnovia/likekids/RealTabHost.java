package com.obnovia.likekids;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Take the place of Robolectric's TabHost and TabSpec shadows, which keep tabs in a list of their own and
 * draw no tab row: with no method of their own, the real classes run (robolectric.properties names them).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
