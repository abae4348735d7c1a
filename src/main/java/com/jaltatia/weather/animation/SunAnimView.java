/*
 * Draws a translucent filled sun disc with rings that spread outward from its edge and fade, over
 * and over. Sizes, ring count, colour and offset come from resources and styled attributes in the
 * constructor. initRays then builds rayCount rings chained through previous, so that each ring
 * waits until the one before it is rayGap past the sun's edge. start posts FrameUpdater, which
 * grows and fades the rings each frame, invalidates, and re-posts itself every frameDelay ms until
 * stop sets stopped. onMeasure puts the centre on the top edge, offset to the left of the middle.
 */
package com.jaltatia.weather.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jaltatia.weather.R;
import com.jaltatia.weather.attrs.Attrs;

import java.util.ArrayList;
import java.util.Iterator;

public class SunAnimView extends View {
    private int defaultRayCount = 3;
    private int rayCount = defaultRayCount;

    private int defaultSunRadius = 100;
    private int defaultOffset = 250;
    private int offset = defaultOffset;
    private int sunRadius = defaultSunRadius;
    private int viewWidth;
    private int viewHeight;

    private float rayGap = 10;
    private float rayRange;
    private float raySpeed;

    private int defaultEndRadius = 150;
    private int endRadius = defaultEndRadius;
    /**
     * Field initialisers run after super(...), so getContext() is already available here.
     */
    private int defaultColor = getContext().getColor(R.color.sun_color);
    private int sunColor = defaultColor;

    private float defaultCenterX = 500;
    private float centerX = defaultCenterX;
    private float defaultCenterY = 1000;
    private float centerY = defaultCenterY;

    private FrameUpdater frameUpdater;
    private float alphaStep = 0.1f;
    private int frameDelay = 30;

    private boolean stopped = true;
    private Paint paint;

    private ArrayList<Ray> rays;

    public SunAnimView(Context context) {
        this(context, null);
    }

    public SunAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SunAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initRays();
        initPaint();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The defaults are read from resources before the TypedArray so that they act as fallbacks
        // for the attributes. The rayGap read here is later replaced in initRays.
        defaultSunRadius = context.getResources().getDimensionPixelSize(R.dimen.default_sun_radius);
        defaultEndRadius = context.getResources().getDimensionPixelSize(R.dimen.default_sun_end_radius);
        rayGap = context.getResources().getDimensionPixelSize(R.dimen.default_padding_radius);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.SunAnimView);
        // Attributes are read by their position in Attrs.SunAnimView, so these indices must follow
        // the order of that array.
        rayCount = typedArray.getInteger(2, defaultRayCount);
        sunRadius = typedArray.getDimensionPixelSize(3, defaultSunRadius);
        offset = typedArray.getDimensionPixelSize(0, defaultOffset);
        endRadius = typedArray.getDimensionPixelSize(1, defaultEndRadius);
        sunColor = typedArray.getColor(6, defaultColor);
        typedArray.recycle();
    }

    private void initRays() {
        // Worked example: with sunRadius 100, endRadius 150 and 3 rays, rayRange is 50, rayGap is
        // about 16.7 and raySpeed is 1.024. A ring that grows 1 px per frame then reaches alpha 0
        // after about 50 frames, at radius 150.
        rayRange = Math.abs(endRadius - sunRadius);
        rayGap = rayRange / rayCount;
        raySpeed = 51.2f / rayRange;
        rays = new ArrayList<>();
        for (int i = 0; i < rayCount; i++) {
            // Every ring starts at the sun's edge with alpha 51.2, so at first only the head ring
            // can move.
            Ray ray = new Ray(51.2f, sunColor, sunRadius);
            if (i > 0) {
                // Each ring links to the one added before it. The first ring keeps previous null
                // and acts as the head.
                final Ray prev = rays.get(rays.size() - 1);
                ray.previous = prev;
            }
            rays.add(ray);
        }
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(sunColor);
    }

    /**
     * The stopped check keeps a running loop from being posted a second time. The FrameUpdater is
     * created once and reused.
     */
    public void start() {
        if (stopped) {
            stopped = false;
            if (frameUpdater == null) {
                frameUpdater = new FrameUpdater();
            }
            post(frameUpdater);
        }
    }

    public void stop() {
        // Only the flag changes. The frame in progress finishes, and it does not post another.
        stopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < rays.size(); i++) {
            final Ray ray = rays.get(i);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is centred at radius − width/2, so the ring covers the band from the
            // sun's edge out to ray.radius and thickens as it grows.
            float strokeWith = ray.radius - sunRadius;
            paint.setStrokeWidth(strokeWith);
            paint.setColor(ray.color);
            paint.setAlpha((int) ray.alpha);
            canvas.drawCircle(centerX, centerY, (ray.radius - strokeWith / 2), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(sunColor);
        // The disc is drawn last, on top of the rings, at a fixed alpha of 84 out of 255.
        paint.setAlpha(84);
        canvas.drawCircle(centerX, centerY, sunRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // With width 1080 and offset 250, the centre is at x = 290 on the top edge, so only the
        // lower part of the sun shows.
        centerX = viewWidth * 0.5f - offset;
        centerY = 0;
    }

    class Ray {
        Ray previous;
        float alpha = 64.0f;
        int color = Color.YELLOW;
        float radius = -1;

        public Ray(float alpha, int color, float radius) {
            this.alpha = alpha;
            this.color = color;
            this.radius = radius;
        }
    }

    class FrameUpdater implements Runnable {
        @Override
        public void run() {
            // Once the loop ends, this holds the head ring's result for this frame.
            boolean headRayReset = false;
            final Iterator<Ray> it = rays.iterator();
            while (it.hasNext()) {
                final Ray ray = it.next();
                if (ray.previous == null) {
                    ray.alpha -= raySpeed;
                    ray.radius += 1;
                    // The head resets at alpha <= 0, and a follower resets only below 0. Both
                    // restart at alpha 51 at the sun's edge.
                    if (ray.alpha <= 0) {
                        headRayReset = true;
                        ray.alpha = 51;
                        ray.radius = sunRadius;
                    } else {
                        headRayReset = false;
                    }
                } else {
                    // A follower stands still until its predecessor has moved rayGap beyond the
                    // sun's edge. This includes a predecessor that has just reset.
                    if ((ray.previous.radius - sunRadius) >= rayGap) {
                        ray.alpha -= raySpeed;
                        ray.radius += 1;
                        if (ray.alpha < 0) {
                            ray.alpha = 51;
                            ray.radius = sunRadius;
                        }
                    }
                }
            }
            invalidate();
            // When the head resets, the list rotates. With rings A, B, C, when A resets the order
            // becomes B, C, A: A now follows C, and B becomes the head.
            if (headRayReset) {
                if (rays.size() > 1) {
                    final Ray first = rays.remove(0);
                    first.previous = rays.get(rays.size() - 1);
                    rays.get(0).previous = null;
                    rays.add(first);
                }
            }
            if (!stopped) {
                // Removing before posting keeps at most one frame pending, even if start posted
                // this runnable as well.
                removeCallbacks(this);
                postDelayed(this, frameDelay);
            }
        }
    }
}
