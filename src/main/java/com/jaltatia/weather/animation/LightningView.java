/*
 * Draws the sky drawable across the whole view with a fixed white polygon over it, and makes the
 * view flicker. The view starts invisible, and the constructor posts flashTask on the view's own
 * Handler. Every 5000 ms flashTask re-posts itself and calls flash three times, at 0, 90 and 180
 * ms, each a 40 ms fade-in followed by a 40 ms fade-out. Detaching from the window removes any
 * pending flashTask post.
 */
package com.jaltatia.weather.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.jaltatia.weather.R;

public class LightningView extends View {
    private Path bolt;

    private Drawable sky;

    private Paint paint;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so every
     * post below runs on that thread.
     */
    Handler handler = new Handler();

    public LightningView(Context context) {
        super(context);

        setVisibility(INVISIBLE);

        bolt = new Path();

        sky = context.getDrawable(R.drawable.bg_background_sky);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        flashTask = new Runnable() {
            @Override
            public void run() {
                // Re-posting before the flash keeps the 5000 ms period, and the loop runs until
                // onDetachedFromWindow removes it.
                handler.postDelayed(this, 5000);
                flash(LightningView.this);
                // One flash lasts 40 + 40 = 80 ms, so flashes started 90 ms apart do not overlap,
                // giving three separate flickers.
                handler.postDelayed(flashRunnable, 90);
                handler.postDelayed(flashRunnable, 180);
            }
        };

        handler.postDelayed(flashTask, 5000);
    }

    Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            flash(LightningView.this);
        }
    };

    Runnable flashTask;

    /**
     * Static, so it works on any view. fillAfter keeps the alpha each animation ends with, and the
     * end listener chains the fade-out onto the fade-in.
     */
    public static void flash(final View view) {
        view.setVisibility(INVISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(40);
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(VISIBLE);
                AlphaAnimation alphaMore = new AlphaAnimation(1, 0);
                alphaMore.setDuration(40);
                alphaMore.setFillAfter(true);
                view.clearAnimation();
                view.startAnimation(alphaMore);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.clearAnimation();
        view.startAnimation(alpha);
    }


    /**
     * The bolt is rebuilt on every draw in raw pixel coordinates that ignore the view size and
     * density. The last point closes the outline back at (200, 0) before it is filled white.
     */
    public void drawBolt(Canvas canvas) {
        bolt.reset();
        bolt.moveTo(200, 0);
        bolt.lineTo(140, 100);
        bolt.lineTo(110, 80);
        bolt.lineTo(20, 260);
        bolt.lineTo(120, 125);
        bolt.lineTo(155, 135);
        bolt.lineTo(200, 0);
        canvas.drawPath(bolt, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        sky.draw(canvas);

        canvas.save();
        drawBolt(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(flashTask);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stretches the sky to the new view size, so draw always fills the whole view.
        sky.setBounds(0, 0, w, h);
    }
}
