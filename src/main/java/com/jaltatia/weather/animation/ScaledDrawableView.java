/*
 * Draws one drawable from the top-left corner at the view's full width. The drawable's height is
 * scaled to keep its intrinsic aspect ratio, and the bounds are recomputed on every size change.
 */
package com.jaltatia.weather.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ScaledDrawableView extends View {

    private Drawable drawable;
    private Context context;
    private int width;

    public ScaledDrawableView(Context context,Drawable drawable) {
        super(context);
        this.context = context;
        this.drawable = drawable;
    }

    private void updateBounds() {
        int drawableIntrinsicWidth = drawable.getIntrinsicWidth();
        int drawableIntrinsicHeight = drawable.getIntrinsicHeight();
        // Multiplying before dividing keeps the integer maths exact. For example, width 1080 with
        // an intrinsic size of 400×200 gives a height of 1080 × 200 / 400 = 540.
        drawable.setBounds(0, 0, width, width * drawableIntrinsicHeight / drawableIntrinsicWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        updateBounds();
    }
}
