package com.jaltatia.weather.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose setImage crossfades from the image shown to the new one.
 */
public class TransitionImageView extends ImageView {
    /**
     * Milliseconds.
     */
    private static final int CROSSFADE_DURATION = 500;

    public TransitionImageView(Context context) {
        super(context);
    }

    public TransitionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Drawable drawable) {
        Drawable current = getDrawable();
        // With nothing shown yet there is nothing to fade from.
        if (current == null) {
            setImageDrawable(drawable);
            return;
        }
        // A crossfade still running is replaced by its target, so the fade starts from that image.
        if (current instanceof TransitionDrawable) {
            current = ((TransitionDrawable) current).getDrawable(1);
        }
        // Layer 0 is the old image and layer 1 the new one, which the running-crossfade case above
        // relies on.
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, drawable});
        // Also fades the old layer out, so it does not show through transparent parts of the new
        // image.
        transition.setCrossFadeEnabled(true);
        setImageDrawable(transition);
        transition.startTransition(CROSSFADE_DURATION);
    }
}
