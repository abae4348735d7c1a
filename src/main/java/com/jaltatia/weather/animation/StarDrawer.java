/*
 * Draws a field of 50 twinkling stars, reusing one radial GradientDrawable as the stamp for every
 * star. populateStars creates the stars once, on its first call. Each gets a random x, a y drawn
 * from sampleTriangular that favours the top, and a peak alpha that is higher near the top. Each
 * drawStars call steps every star's alpha up or down, moves the shared drawable onto that star and
 * draws it. progress scales all alphas so that a caller can cross-fade between drawers.
 */
package com.jaltatia.weather.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.jaltatia.weather.utils.WeatherLog;

import java.util.ArrayList;

public class StarDrawer {

    // 星星列表
    private ArrayList<Star> stars = new ArrayList<>();
    // 星星显示对象
    private GradientDrawable starDrawable;
    // 像素密度
    private float density;

    public StarDrawer(Context context) {

        // The gradient runs from opaque white to the same white with its alpha byte masked to
        // zero, so each star fades out toward its edge. The radius set here is replaced for each
        // star in Star.draw.
        starDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR,
                new int[]{Color.WHITE, Color.WHITE & 0x00ffffff});
        starDrawable.setShape(GradientDrawable.OVAL);
        starDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        starDrawable.setGradientRadius((float) (60.0f * Math.sqrt(2)));
        density = context.getResources().getDisplayMetrics().density;
    }

    public static float sampleTriangular(float min, float max) {
        // With min 0, as populateStars uses it, rand is uniform below max²/2. The loop returns the
        // first i where max + (max−1) + … + (max−i) exceeds rand, so small i are most likely. For
        // example, with max 4 the threshold is 8, and i = 0, 1 and 2 come out with chances 4/8,
        // 3/8 and 1/8.
        float y = (min + max) * max / 2.f;
        float rand = randomBetween(min, y);
        int k = 0;
        for (int i = 0; i < max; i++) {
            k = (int) (k + (max - i));
            if (k > rand) {
                return i;
            }
        }
        return min;
    }

    /**
     * Gives a uniform value in [min, max) from Math.random. If min equals max, it returns min.
     */
    public static float randomBetween(float min, float max) {
        if (max < min) {
            throw new IllegalArgumentException("max should bigger than min!!!!");
        }
        return (float) ((float) min + (Math.random() * ((max - min))));
    }

    public float dpToPx(float dp) {
        return density * dp;
    }

    protected void populateStars(int viewWidth, int viewHeight) {
        // Runs only while the list is empty, so later calls, even with a new size, keep the same
        // stars.
        if (stars.size() == 0) {
            float starMinSize = dpToPx(2.f);
            float starMaxSize = dpToPx(6.f);

            for (int i = 0; i < 50; i++) {
                float starSize = randomBetween(starMinSize, starMaxSize);
                float y = sampleTriangular(0, viewHeight);
                // Peak alpha falls linearly from 1.0 at the top to 0.2 at the bottom. For example,
                // y = height/2 gives 0.6.
                float maxAlpha = 0.2f + 0.8f * (1.f - y / viewHeight);
                Star star = new Star(randomBetween(0, viewWidth),
                        y,
                        starSize,
                        starSize,
                        maxAlpha);
                stars.add(star);
            }
        }
    }

    public boolean drawStars(Canvas c, float progress) {
        for (Star star : stars) {
            star.draw(starDrawable, progress);
            // A failure is logged for that star only, and the loop goes on to the next one.
            try {
                starDrawable.draw(c);
            } catch (Exception e) {
                // 异常
                e.printStackTrace();
                WeatherLog.error("StarDrawer", "drawWeather", e);
            }
        }
        return true;
    }

    // 星星类
    public static class Star {
        private float alpha;
        private float x;
        private float y;
        private float width;
        private float height;
        private final float maxAlpha;

        private boolean fadingIn = true; // 是否淡入中

        public Star(float x, float y, float width, float height, float maxAlpha) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.maxAlpha = maxAlpha;
            // A random starting alpha keeps the stars from twinkling in step.
            alpha = randomBetween(0, maxAlpha);
        }

        /**
         * Each call moves alpha by a random 0.3%–1.2% of maxAlpha, reversing at 0 and at maxAlpha.
         * Setting the radius to width/2.2 lets the gradient fade out inside the bounds. The final
         * alpha is 255·alpha·progress; for example, 0.5 × 0.5 gives 63.
         */
        public void draw(GradientDrawable starDrawable, float progress) {
            float step = randomBetween(maxAlpha * 0.003f, maxAlpha * 0.012f);
            if (fadingIn) {
                alpha += step;
                if (alpha > maxAlpha) {
                    alpha = maxAlpha;
                    fadingIn = false;
                }
            } else {
                alpha -= step;
                if (alpha < 0) {
                    alpha = 0;
                    fadingIn = true;
                }
            }

            int left = Math.round(x - width / 2);
            int right = Math.round(x + width / 2);
            int top = Math.round(y - height / 2);
            int bottom = Math.round(y + height / 2);
            starDrawable.setBounds(left, top, right, bottom);
            starDrawable.setGradientRadius(width / 2.2f);
            starDrawable.setAlpha((int) (255 * alpha * progress));
        }
    }
}
