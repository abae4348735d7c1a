/*
 * Shows a star field that fades in over successive frames. Each onDraw draws through starDrawer at
 * the current progress and raises progress by 0.04 up to 1, which takes about 25 frames. It then
 * calls invalidate, so drawing never stops. A previousDrawer, if set, is drawn at 1 − progress so
 * that it fades out, and it is dropped when progress overshoots 1. Nothing is drawn until
 * onSizeChanged supplies a non-zero size.
 */
package com.jaltatia.weather.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class TransitionView extends View {

    private StarDrawer starDrawer;
    private StarDrawer previousDrawer;
    private int viewWidth;
    private int viewHeight;
    private float progress = 0.f;

    public TransitionView(Context context) {
        this(context, null);
    }

    public TransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        starDrawer = new StarDrawer(getContext());
    }

    private boolean drawFrame(Canvas canvas) {
        boolean animating = true;
        int viewWidth = this.viewWidth;
        int viewHeight = this.viewHeight;
        // At zero size, drawing is skipped and progress does not advance.
        if (viewWidth != 0 && viewHeight != 0) {
            animating = false;
            if (starDrawer != null) {
                starDrawer.populateStars(viewWidth, viewHeight);
                animating = starDrawer.drawStars(canvas, progress);
            }
            // Drawn after the current stars, so the fading-out stars paint over the incoming ones.
            if (previousDrawer != null && progress < 1.f) {
                previousDrawer.populateStars(viewWidth, viewHeight);
                previousDrawer.drawStars(canvas, 1.f - progress);
                animating = true;
            }
            if (progress < 1) {
                progress += 0.04f;
                // previousDrawer is cleared only on overshoot. If the sum lands exactly on 1, it
                // stays set but is no longer drawn, because the check above needs progress < 1.
                if (progress > 1.f) {
                    progress = 1.f;
                    previousDrawer = null;
                }
            }
        }
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas);
        // Asks for another frame after every draw, so the view keeps redrawing after the fade has
        // finished.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }
}
