package com.jaltatia.weather.widget.springindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.jaltatia.utils.Ball;
import com.jaltatia.utils.ElasticBall;

/**
 * Page indicator: one faint dot per page and a ball that stretches and springs from dot to dot as
 * the pager scrolls. It listens to the pager itself and passes every page event on to the delegate.
 */
public class IndicatorTP extends View implements ViewPager.OnPageChangeListener {
    /** The progress values at which ElasticBall ends its stages 1, 2 and 4. */
    private static final float[] STAGE_ENDS = {0.13f, 0.33f, 0.73f};

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float ballRadius;
    private final float dotGap;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener delegateListener;
    private ElasticBall ball;
    private Path ballPath;
    private Path neckPath;
    private Ball smallBall;
    /** The page the pager rested on when the current scroll began. */
    private int restPage;
    /**
     * The left one of the two pages the pager is between, as onPageScrolled reports it.
     */
    private int scrollPosition;
    /**
     * From 0 to 1: how far the pager is past scrollPosition toward the next page.
     */
    private float scrollOffset;

    private final ElasticBall.ElasticBallInterface shapeReceiver = new ElasticBall.ElasticBallInterface() {
        @Override
        public void onChange(Path path, Path pathSmall, Ball ball) {
            ballPath = path;
            neckPath = pathSmall;
            smallBall = ball;
        }
    };

    public IndicatorTP(Context context) {
        this(context, null);
    }

    public IndicatorTP(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp: dot radius 3, ball radius 4, 16 between dot centres.
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        ballRadius = 4 * density;
        dotGap = 16 * density;
        dotPaint.setColor(Color.WHITE);
        dotPaint.setAlpha(110);
        ballPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        // Removed before adding, so calling this again with the same pager does not register the
        // listener twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // Starts at rest on the pager's current page, with no scroll in progress.
        restPage = scrollPosition = viewPager.getCurrentItem();
        scrollOffset = 0;
        invalidate();
    }

    public void setDelegateListener(ViewPager.OnPageChangeListener listener) {
        this.delegateListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        scrollOffset = positionOffset;
        invalidate();
        if (delegateListener != null) {
            delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (delegateListener != null) {
            delegateListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // The start page changes only at rest, so during a drag it keeps the page the drag
            // began on.
            restPage = viewPager.getCurrentItem();
        }
        if (delegateListener != null) {
            delegateListener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private float dotX(int page, int count) {
        // Dots are centred on the view: with 3 pages and a 16 dp gap, page 0 sits 16 dp left of
        // centre and page 2 16 dp right.
        return getWidth() / 2f + (page - (count - 1) / 2f) * dotGap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(dotX(i, count), y, dotRadius, dotPaint);
        }
        if (ball == null) {
            // Created on first draw, once the width fixes the dot positions; its start point is
            // set again every frame below.
            ball = new ElasticBall(dotX(0, count), y, ballRadius);
        }
        // The ball moves away from the page the scroll started on, so a drag back to the left
        // runs the same stages as a drag to the right.
        int from = Math.min(scrollPosition, count - 1);
        int to = from;
        float percent = 0;
        // Offset 0 means resting on a page, and the last page has no right neighbour to move to.
        if (scrollOffset > 0 && from + 1 < count) {
            if (scrollPosition >= restPage) {
                to = from + 1;
                percent = scrollOffset;
            } else {
                // Dragging left from restPage: resting on page 2, position 1 with offset 0.8 gives
                // from 2, to 1 and percent 0.2.
                from = scrollPosition + 1;
                to = scrollPosition;
                percent = 1 - scrollOffset;
            }
        }
        PointF start = new PointF(dotX(from, count), y);
        PointF end = new PointF(dotX(to, count), y);
        ball.setStartPoint(start);
        // At rest only a round ball is drawn and ElasticBall is not run.
        if (from == to) {
            canvas.drawCircle(start.x, y, ballRadius, ballPaint);
            return;
        }
        // The later stages start from what the earlier ones left, so each earlier stage is run to
        // its end first.
        for (float stageEnd : STAGE_ENDS) {
            if (percent > stageEnd) {
                // Passing null returns no shape; these calls only advance the ball's state.
                ball.startElasticAnim(end, stageEnd, null);
            }
        }
        ball.startElasticAnim(end, percent, shapeReceiver);
        // ballPath was set by shapeReceiver during the call just above.
        canvas.drawPath(ballPath, ballPaint);
        // The neck and the small ball are drawn only when that call produced a neck.
        if (neckPath != null) {
            canvas.drawPath(neckPath, ballPaint);
            canvas.drawCircle(smallBall.x, smallBall.y, smallBall.radius, ballPaint);
        }
    }
}
