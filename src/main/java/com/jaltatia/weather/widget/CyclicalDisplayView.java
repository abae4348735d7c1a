package com.jaltatia.weather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * Shows its children one at a time, moving to the next every few seconds, while resumed.
 */
public class CyclicalDisplayView extends ViewFlipper {
    /**
     * Milliseconds, so each child stays for four seconds.
     */
    private static final int INTERVAL = 4000;

    public CyclicalDisplayView(Context context) {
        this(context, null);
    }

    public CyclicalDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(INTERVAL);
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
    }

    public void pause() {
        stopFlipping();
    }

    /**
     * Flipping starts only here, not in the constructor, so nothing moves until resume is called.
     */
    public void resume() {
        startFlipping();
    }

    /**
     * With fewer than two children there is nothing to move to.
     */
    @Override
    public void showNext() {
        if (getChildCount() > 1) {
            super.showNext();
        }
    }
}
