package com.jaltatia.weather.attrs;

import com.jaltatia.weather.R;

/**
 * Attribute arrays for obtainStyledAttributes, declared in res/values/attrs_display.xml.
 */
public final class Attrs {

    /**
     * Index 0 offset, 1 end radius, 2 ray count, 3 sun radius, 4 ray gap, 5 frame delay, 6 colour.
     */
    public static final int[] SunAnimView = {
            R.attr.sunAnimOffset,
            R.attr.sunAnimEndRadius,
            R.attr.sunAnimRayCount,
            R.attr.sunAnimRadius,
            R.attr.sunAnimRayGap,
            R.attr.sunAnimFrameDelay,
            R.attr.sunAnimColor
    };

    private Attrs() {
    }
}
