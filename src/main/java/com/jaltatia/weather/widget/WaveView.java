/*
 * Draws an animated water surface. Each frame fills two wave shapes in white at a low alpha, then
 * advances the shared phase and asks for another frame, so the view keeps redrawing itself while
 * it is drawn.
 */
package com.jaltatia.weather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Two translucent sine waves over the lower part of the view, drifting sideways on every frame.
 */
public class WaveView extends View {
    private static final float PHASE_STEP = 0.04f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase;

    public WaveView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before layout there is nothing to fill, and returning here also posts no next frame.
        if (width == 0 || height == 0) {
            return;
        }
        float amplitude = height / 40f;
        // The back wave is fainter, higher and drifts the other way at half speed.
        drawWave(canvas, width, height, height * 0.55f, amplitude, -phase / 2, 40);
        drawWave(canvas, width, height, height * 0.6f, amplitude, phase, 60);
        phase += PHASE_STEP;
        postInvalidateOnAnimation();
    }

    private void drawWave(Canvas canvas, int width, int height, float baseY, float amplitude,
                          float wavePhase, int alpha) {
        path.reset();
        path.moveTo(0, height);
        // Steps of 8 px trace the sine as straight segments, and one full period spans the width:
        // at x = width/2 the angle is pi plus the phase.
        for (int x = 0; x <= width; x += 8) {
            float y = baseY + amplitude * (float) Math.sin(2 * Math.PI * x / width + wavePhase);
            path.lineTo(x, y);
        }
        path.lineTo(width, height);
        path.close();
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
    }
}
