/*
 * Keeps 40 particles from Particle.createFlake and paints each one as a circle with drawFlake.
 * Each onDraw posts redrawTask, whose invalidate schedules the next onDraw, so the frames run in a
 * loop.
 */
package com.jaltatia.weather.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shows 40 snow particles, redrawn as fast as the handler allows.
 */
public class RainView extends View {
    /**
     * Stays null until onSizeChanged builds the particles. onDraw relies on layout having sized
     * the view first.
     */
    private Particle[] particles ;

    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public RainView(Context context) {
        super(context);
    }

    private void createParticles(int width,int height) {
        // All 40 particles share this Paint. Each particle sets its own alpha before it draws.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        particles = new Particle[40];
        for (int i = 0; i < particles.length; i++)
            particles[i] = Particle.createFlake(width, height, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Particle particle : particles) {
            particle.drawFlake(canvas);
        }
        // Each frame schedules the next, so the loop keeps running for as long as the view is
        // drawn.
        getHandler().postDelayed(redrawTask, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A real size change rebuilds all particles, so their positions start inside the new
        // bounds.
        if (w != oldw || h != oldh) {
            createParticles(w, h);
        }
    }
}
