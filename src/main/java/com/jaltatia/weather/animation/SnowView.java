/*
 * Keeps 20 particles from Particle.createDrop and paints each one as a slanted line with
 * drawStreak. Each onDraw posts redrawTask, whose invalidate schedules the next frame. The
 * particles are rebuilt whenever the size changes.
 */
package com.jaltatia.weather.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shows 20 rain particles, redrawn about every 20 ms.
 */
public class SnowView extends View {
    private Particle[] particles;

    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public SnowView(Context context) {
        super(context);
    }

    private void createParticles(int width, int height) {
        // Each particle sets this shared Paint's stroke width and alpha to its own values before
        // drawing its line.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        particles = new Particle[20];
        for (int i = 0; i < particles.length; i++)
            particles[i] = Particle.createDrop(width, height, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Particle particle : particles) {
            particle.drawStreak(canvas);
        }
        // The 20 ms delay holds the loop to about 50 frames a second or fewer.
        getHandler().postDelayed(redrawTask, 20);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilding only on a real change keeps the particles in place when the size is
        // unchanged.
        if (w != oldw || h != oldh) {
            createParticles(w, h);
        }
    }
}
