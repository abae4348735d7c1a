/*
 * Models one moving snowflake or rain streak. createFlake and createDrop place a particle at a
 * random point inside width × height and pick a random step, size, alpha and stroke width. Each
 * draw call moves the particle one step and then paints it, using the canvas size as its bounds. A
 * flake drifts along a slightly wobbling, nearly downward angle and restarts just above the top
 * edge when it leaves. A drop that leaves is moved to a random point anywhere in the bounds. The
 * Paint comes from the caller, and RainView and SnowView give one Paint to all their particles, so
 * alpha and stroke width are set again before each draw.
 */
package com.jaltatia.weather.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jaltatia.weather.utils.DisplayUtils;
import com.jaltatia.weather.utils.RandomUtil;
import com.jaltatia.weather.utils.WeatherApp;

public class Particle {
    private final Point position;
    private final float stepLength;
    private final float size;
    private final Paint paint;
    private final RandomUtil random;
    private final int alpha;
    private final float strokeWidth;
    private final float alphaFactor;

    private float angle;
    /**
     * These limits are in dp, multiplied by the display density of the app instance. They are
     * computed once, when the class loads.
     */
    private static final float minFlakeRadius = 1f * DisplayUtils.getDensity(WeatherApp.getInstance());
    private static final float maxFlakeRadius = 3f * DisplayUtils.getDensity(WeatherApp.getInstance());
    private static final float minDropLength = 12f * DisplayUtils.getDensity(WeatherApp.getInstance());
    private static final float maxDropLength = 15f * DisplayUtils.getDensity(WeatherApp.getInstance());
    private static final float thinStroke = 1.5f * DisplayUtils.getDensity(WeatherApp.getInstance());
    private static final float mediumSize = 7.5f * DisplayUtils.getDensity(WeatherApp.getInstance());

    private Particle(RandomUtil random, Point position, float angle, float stepLength, float size, Paint paint, int alpha, float strokeWidth, float alphaFactor) {
        this.random = random;
        this.position = position;
        this.angle = angle;
        this.stepLength = stepLength;
        this.size = size;
        this.paint = paint;
        this.alpha = alpha;
        this.strokeWidth = strokeWidth;
        this.alphaFactor = alphaFactor;
    }

    public static Particle createFlake(int width, int height, Paint paint) {
        RandomUtil random = new RandomUtil();
        int x = random.nextIntBelow(width);
        int y = random.nextIntBelow(height);
        Point position = new Point(x, y);

        // The angle is in radians, and 1.5707964 is π/2, straight down. For a value v from
        // nextFloatBelow(25), angle = π/2 − 0.05 + v/25 × 0.1. For example, v = 12.5 gives exactly
        // π/2.
        float angle = random.nextFloatBelow(25) / 25f * 0.1f + 1.5707964f - 0.05f;
        float stepLength = random.nextFloatBetween(2f, 4f);
        float size = random.nextFloatBetween(minFlakeRadius, maxFlakeRadius);
        int alpha = random.nextIntBelow(255);
        float strokeWidth = random.nextFloatBetween(1f, 6f);
        float alphaFactor = random.nextFloatBetween(0.2f, 0.5f);
        paint.setAlpha(alpha);
        return new Particle(random, position, angle, stepLength, size, paint, alpha, strokeWidth, alphaFactor);
    }

    private void resetFlake(int width) {
        position.x = random.nextIntBelow(width);
        // y = −size − 1 is the smallest y that isOnScreen accepts. The flake therefore counts as
        // on screen right away and falls in from above the top edge.
        position.y = (int) (-size - 1);
        angle = random.nextFloatBelow(25) / 25f * 0.1f + 1.5707964f - 0.05f;
        paint.setAlpha(alpha);
    }

    /**
     * y advances by stepLength·sin(angle). The new position then moves x left by size and y down
     * by size/angle. For example, with angle π/10 ≈ 0.314, size 12 and stepLength 5, y grows by
     * about 1.5 + 38.2 and x drops by 12, before the int casts truncate.
     */
    private void moveStreak(int width, int height) {
        double x = position.x;
        double y = position.y;
        y += stepLength * Math.sin(angle);
        position.set((int) (x - size), (int) (y + size / angle));
        if (!isOnScreen(width, height)) {
            resetDrop(width, height);
        }
    }

    public static Particle createDrop(int width, int height, Paint paint) {
        RandomUtil random = new RandomUtil();
        int x = random.nextIntBelow(width);
        int y = random.nextIntBelow(height);
        Point position = new Point(x, y);
        // Every drop uses the fixed angle π/10. It serves both in sin for the step and as the
        // divisor that sets the streak's slope.
        float angle = (float) Math.PI / 10;
        float stepLength = random.nextFloatBetween(1f, 10f);
        float size = random.nextFloatBetween(minDropLength, maxDropLength);
        float strokeWidth = random.nextFloatBetween(1f, 2f);
        // The (int) cast truncates a float from nextFloatBetween(80f, 150f).
        int alpha = (int) random.nextFloatBetween(80f, 150f);
        float alphaFactor = random.nextFloatBetween(0.2f, 0.5f);
        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(alpha);

        return new Particle(random, position, angle, stepLength, size, paint, alpha, strokeWidth, alphaFactor);
    }

    private void moveFlake(int width, int height) {
        double x = position.x;
        double y = position.y;

        x += stepLength * Math.cos(angle);
        y += stepLength * Math.sin(angle);

        // The wobble adds up across frames and is cleared only by resetFlake. A draw of 25 turns
        // the angle by 0.0025 rad.
        angle += random.nextFloatBetween(-25, 25) / 10000f;
        // The casts drop the fractional part of each frame's movement.
        position.set((int) x, (int) y);
        if (!isOnScreen(width, height)) {
            resetFlake(width);
        }
    }

    private void resetDrop(int width, int height) {
        position.x = random.nextIntBelow(width);
        position.y = random.nextIntBelow(height);
        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(alpha);
    }

    /**
     * size serves as a margin on each side. With width 1080 and size 4, x must be above −1 and at
     * most 1076. y may run from −5 up to, but not including, height + 4.
     */
    private boolean isOnScreen(int width, int height) {
        int left = position.x;
        int top = position.y;
        return left > size - 5 && left + size <= width && top >= -size - 1 && top - size < height;
    }

    /**
     * Moving before painting makes each call one animation step.
     */
    public void drawStreak(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        moveStreak(width, height);

        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(alpha);
        // The line runs down and to the left, with dx = −size and dy = size/angle. At angle π/10
        // it is about 3.2 times as tall as it is wide.
        canvas.drawLine(position.x,
                position.y,
                position.x - size,
                position.y + size / angle,
                paint);
    }

    public void drawFlake(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        moveFlake(width, height);
        paint.setAlpha(alpha);
        // The circle's radius is size, and the caller's paint decides whether it is filled or
        // stroked.
        canvas.drawCircle(position.x, position.y, size, paint);
    }
}
