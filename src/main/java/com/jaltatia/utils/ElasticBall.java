/*
 * Computes, one animation percent per call, the outline of a ball that squashes, sheds a shrinking
 * small ball joined by a bridge, stretches toward a target and settles on it, then hands the
 * resulting Paths to a callback. setStartPoint fixes the start outline and places the small ball.
 * startElasticAnim or startMoveAnim then takes the end point and percent, picks a direction and
 * stage, and rewrites this ball's edge x values and control offsets. Stages 2, 3 and 5 start from
 * helper balls filled by stages 1, 2 and 4, so percents should rise across calls; an unfilled
 * helper still holds the construction-time circle.
 */
package com.jaltatia.utils;

import android.graphics.Path;
import android.graphics.PointF;

public class ElasticBall extends Ball {


    /**
     * judgeDirection sets these values, but the stage methods and moveAnim move the outline only
     * for LEFT and RIGHT; for UP and DOWN the x values stay put.
     */
    public final static int DIRECTION_UP = 1; //vertical
    public final static int DIRECTION_DOWN = 2; //vertical
    public final static int DIRECTION_LEFT = 3; //horizontal
    public final static int DIRECTION_RIGHT = 4; //horizontal
    /**
     * Target circle, rebuilt with this ball's radius on every animation call; stages 3 to 6 read
     * its center and side x values.
     */
    private Ball mEndPoint;
    /** Elastic ratio relative to the radius */
    private float mElasticPercent = (float) 0.6;
    /**
     * Stays 0 until judgeDirection first assigns it, and keeps its previous value when the end
     * point equals the start.
     */
    private int mDirection;
    /**
     * mStartPoint holds the outline set by setStartPoint; stage 1 and move mode offset everything
     * from it.
     */
    private ElasticBallInterface mElasticBallInterface;    private Ball mStartPoint;
    /**
     * In each mStatusPointNM, N is the stage that fills it and M is 1 for leftward and 2 for
     * rightward motion; the next stage reads its values as a starting point.
     */
    private long mDuration = 250;                      private Ball mStatusPoint11;
    private Ball mStatusPoint12;
    private Ball mStatusPoint21;
    private Ball mStatusPoint22;
    private Ball mStatusPoint31;
    private Ball mStatusPoint32;
    private Ball mStatusPoint41;
    private Ball mStatusPoint42;
    private Ball mStatusPoint51;
    private Ball mStatusPoint52;
    /**
     * The ball that splits off; its radius runs from 3r/4 at the start down to r/2 at the end of
     * stage 2.
     */
    private Ball mSmallBall;
    /**
     * Quadratic control points for the top and bottom edges of the bridge path, set only in stages
     * 1 and 2.
     */
    private float cp1x, cp1y, cp2x, cp2y;
    /**
     * How far stage 1 pushes the outline, 0.6 of the radius: 24 for radius 40.
     */
    private float mElasticDistance;
    /**
     * True only while stage 1 or 2 ran last; when it is false drawTwoElasticCircles returns null.
     */
    private boolean mIsDrawTwoBall;
    private float mAnimPercent;
    private float mMoveDistance;
    /**
     * The usual cubic Bezier constant for a quarter circle: control offsets of kappa times radius
     * (22.08 for radius 40) make drawElasticCircle trace a near-exact circle.
     */
    private float circleKappa = 0.55191505f;
    /**
     * Offsets above kappa times radius bulge a quarter, offsets below flatten it; at radius 40 the
     * gap between the two ratios is 3.92.
     */
    private float stretchFactor = 0.65f;
    /**
     * Control-point distances from the top, bottom, left and right points; animStatus0 resets them
     * at the start of every call.
     */
    private float offsetTop;
    private float offsetBottom;
    private float offsetLeft;
    private float offsetRight;

    public ElasticBall(float x, float y, float radius) {
        super(x, y, radius);
        init();
    }

    private void init() {
        // All derived sizes come from the radius passed to the constructor; later calls reuse the
        // same radius.
        mElasticDistance = mElasticPercent * radius;
        offsetTop = circleKappa * radius;
        offsetBottom = circleKappa * radius;
        offsetLeft = circleKappa * radius;
        offsetRight = circleKappa * radius;
        mIsDrawTwoBall = false;
        // Each helper starts as a circle at the construction center. A stage reads that circle if
        // its predecessor never ran.
        mStartPoint = new Ball(x, y, radius);
        mStatusPoint11 = new Ball(x, y, radius);
        mStatusPoint12 = new Ball(x, y, radius);
        mStatusPoint21 = new Ball(x, y, radius);
        mStatusPoint22 = new Ball(x, y, radius);
        mStatusPoint31 = new Ball(x, y, radius);
        mStatusPoint32 = new Ball(x, y, radius);
        mStatusPoint41 = new Ball(x, y, radius);
        mStatusPoint42 = new Ball(x, y, radius);
        mStatusPoint51 = new Ball(x, y, radius);
        mStatusPoint52 = new Ball(x, y, radius);
        // With radius 3r/4 and center r/4 to the left, the small ball's left edge meets the big
        // ball's: x - r/4 - 3r/4 = x - r.
        mSmallBall = new Ball(x - (float) 1 * radius / 4, y, (float) 3 * radius / 4);
    }

    /**
     * Judgment direction, horizontal or vertical
     */
    private void judgeDirection() {
        // Horizontal difference wins; vertical only decides when the x values are equal. For
        // example, an end at (10, 50) from a start at (0, 0) gives RIGHT.
        if ((mEndPoint.x - mStartPoint.x) > 0) {
            mDirection = DIRECTION_RIGHT;
        } else if ((mEndPoint.x - mStartPoint.x) < 0) {
            mDirection = DIRECTION_LEFT;
        } else if ((mEndPoint.y - mStartPoint.y) > 0) {
            mDirection = DIRECTION_DOWN;
        } else if ((mEndPoint.y - mStartPoint.y) < 0) {
            mDirection = DIRECTION_UP;
        }
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public void setElasticPercent(float mElasticPercent) {
    }

    /**
     * start point
     *
     * @param startPoint
     */
    public void setStartPoint(PointF startPoint) {
        // Edge points sit one radius from the given center; the y of the side points and the x of
        // the top and bottom points equal the center's.
        mStartPoint.x = startPoint.x;
        mStartPoint.y = startPoint.y;
        mStartPoint.radius = radius;
        mStartPoint.topX = startPoint.x;
        mStartPoint.topY = startPoint.y - radius;
        mStartPoint.bottomX = startPoint.x;
        mStartPoint.bottomY = startPoint.y + radius;
        mStartPoint.leftX = startPoint.x - radius;
        mStartPoint.leftY = startPoint.y;
        mStartPoint.rightX = startPoint.x + radius;
        mStartPoint.rightY = startPoint.y;
        refresh(mStartPoint);
        mSmallBall.radius = (float) 3 * radius / 4;
        // The small ball sits inside the start circle, touching its left edge when the start is at
        // or left of this ball's x, else its right edge. For r 40 and a start x of 100 on the
        // left, that gives 60 + 30 = 90.
        if (startPoint.x <= x) {
            mSmallBall.x = mStartPoint.leftX + mSmallBall.radius;
        } else {
            mSmallBall.x = mStartPoint.rightX - mSmallBall.radius;
        }
        mSmallBall.y = startPoint.y;
    }

    @Override
    public void setTranslate(float tx, float ty) {
        // The center and every helper ball shift by the same delta, so the stage helpers stay
        // aligned with the moved ball. mEndPoint is left out; it is rebuilt on each animation
        // call.
        x += tx;
        y += ty;
        mStartPoint.setTranslate(tx, ty);
        mStatusPoint11.setTranslate(tx, ty);
        mStatusPoint12.setTranslate(tx, ty);
        mStatusPoint21.setTranslate(tx, ty);
        mStatusPoint22.setTranslate(tx, ty);
        mStatusPoint31.setTranslate(tx, ty);
        mStatusPoint32.setTranslate(tx, ty);
        mStatusPoint41.setTranslate(tx, ty);
        mStatusPoint42.setTranslate(tx, ty);
        mStatusPoint51.setTranslate(tx, ty);
        mStatusPoint52.setTranslate(tx, ty);
        mSmallBall.setTranslate(tx, ty);
    }

    /**
     * start elastic animation
     *
     * @param endPoint              end point
     * @param percent               animation percent
     * @param elasticBallInterface  callback receiving the resulting paths
     */
    public void startElasticAnim(PointF endPoint, float percent, ElasticBallInterface elasticBallInterface) {

        // End point, direction and distance are rebuilt on every call; only the helper balls, the
        // small ball and this ball's fields carry over between calls.
        mEndPoint = new ElasticBall(endPoint.x, endPoint.y, radius);
        mElasticBallInterface = elasticBallInterface;
        mAnimPercent = percent;
        judgeDirection();
        // A Euclidean distance, though the stages apply it only along x.
        mMoveDistance = getDistance(mStartPoint.x, mStartPoint.y, endPoint.x, endPoint.y);
        // Restores round control offsets first, so a stage that does not set them draws circular
        // quarters.
        animStatus0();
        // Stage ranges: 0–0.13, 0.13–0.33, 0.33–0.6, 0.6–0.73 and 0.73–1, each with an inclusive
        // upper bound. A percent outside [0, 1] runs no stage, so position and the two-ball flag
        // keep their previous values.
        if (mAnimPercent >= 0 && mAnimPercent <= 0.13) {
            //The first stage is elastic
            animStatus1();
        } else if (mAnimPercent > 0.13 && mAnimPercent <= 0.33) {
            //The second stage, the separation of the two balls
            animStatus2();
        } else if (mAnimPercent > 0.33 && mAnimPercent <= 0.6) {
            //The third stage is the elastic support
            animStatus3();
        } else if (mAnimPercent > 0.6 && mAnimPercent <= 0.73) {
            //The fourth stage, elastic contraction
            animStatus4();
        } else if (mAnimPercent > 0.73 && mAnimPercent <= 1) {
            //The fifth stage, the elastic extension
            animStatus5();
        }
        // At exactly 1, stage 5 runs first and stage 6 then overwrites the position with the end
        // outline, so the last frame lands exactly on the target.
        if (mAnimPercent == 1) {
            //The sixth stage, normal stage
            animStatus6();
        }
        if (mElasticBallInterface != null) {
            // Each edge point gets the same control offset on both of its sides.
            mElasticBallInterface.onChange(drawElasticCircle(topX, topY, offsetTop, offsetTop, bottomX, bottomY, offsetBottom, offsetBottom, leftX, leftY, offsetLeft, offsetLeft, rightX, rightY, offsetRight, offsetRight), drawTwoElasticCircles(), mSmallBall);
        }
    }

    /**
     * Walking mode, position and value changes with percentage, no elastic effect
     *
     * @param endPoint              end point
     * @param percent               animation percent
     * @param elasticBallInterface  callback receiving the resulting paths
     */
    public void startMoveAnim(PointF endPoint, float percent, ElasticBallInterface elasticBallInterface) {
        // Same setup as the elastic mode, but moveAnim replaces the staged deformation.
        mEndPoint = new ElasticBall(endPoint.x, endPoint.y, radius);
        mElasticBallInterface = elasticBallInterface;
        mAnimPercent = percent;
        judgeDirection();
        mMoveDistance = getDistance(mStartPoint.x, mStartPoint.y, endPoint.x, endPoint.y);
        animStatus0();
        moveAnim();
        if (mElasticBallInterface != null) {
            mElasticBallInterface.onChange(drawElasticCircle(topX, topY, offsetTop, offsetTop, bottomX, bottomY, offsetBottom, offsetBottom, leftX, leftY, offsetLeft, offsetLeft, rightX, rightY, offsetRight, offsetRight), drawTwoElasticCircles(), mSmallBall);
        }
    }

    /**
     * Move ball without elastic effect
     */
    private void moveAnim() {
        // Cleared so that no bridge path is produced in move mode.
        mIsDrawTwoBall = false;
        float  percent = mAnimPercent;
        if (mDirection == DIRECTION_LEFT) {
            // Center and both sides shift by the same amount, so the ball keeps its shape. For a
            // distance of 100 at percent 0.3, everything moves 30 left.
            x = mStartPoint.x - mMoveDistance * percent;
            bottomX = x;
            topX = x;
            rightX = mStartPoint.rightX - mMoveDistance * percent;
            leftX = mStartPoint.leftX - percent * mMoveDistance;

        } else if (mDirection == DIRECTION_RIGHT) {
            x = mStartPoint.x + mMoveDistance * percent;
            bottomX = x;
            topX = x;
            rightX = mStartPoint.rightX + mMoveDistance * percent;
            leftX = mStartPoint.leftX + percent * mMoveDistance;
        }
    }


    /**
     * Resets the control point offsets to those of a plain circle
     */
    private void animStatus0() {
        // Every offset becomes kappa times radius.
        offsetTop = circleKappa * radius;
        offsetBottom = circleKappa * radius;
        offsetLeft = circleKappa * radius;
        offsetRight = circleKappa * radius;
    }

    /**
     * The first stage, elastic full, extrusion deformation stage
     */
    private void animStatus1() {
        float maxPercent = (float) 1.3;
        // Maps percent 0–0.13 onto 0–1; percent 0.065 gives 0.5.
        float offsetPercent = mAnimPercent * 10 / maxPercent;
        mIsDrawTwoBall = true;
        if (mDirection == DIRECTION_LEFT) {
            //Position left
            mSmallBall.x = mStartPoint.rightX - mSmallBall.radius;
            // Shrinks from 3r/4 to 2r/3 as offsetPercent reaches 1, so at r 40 it goes from 30 to
            // 26.67.
            mSmallBall.radius = (float) 3 * radius / 4 - offsetPercent * 1 * radius / 12;
            mSmallBall.rightX = mSmallBall.x + mSmallBall.radius;
            mSmallBall.leftX = mSmallBall.x - mSmallBall.radius;
            // The whole outline slides by up to mElasticDistance, 24 at r 40 at the end of the
            // stage.
            leftX = mStartPoint.leftX - mElasticDistance * offsetPercent;
            rightX = mStartPoint.rightX - mElasticDistance * offsetPercent;
            x = mStartPoint.x - mElasticDistance * offsetPercent;
            topX = mStartPoint.topX - mElasticDistance * offsetPercent;
            bottomX = mStartPoint.bottomX - mElasticDistance * offsetPercent;
            // Stage 2 reads x and leftX back from mStatusPoint11.
            mStatusPoint11.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        } else if (mDirection == DIRECTION_RIGHT) {
            // Moving right, the small ball keeps the x that setStartPoint gave it.
            mSmallBall.radius = (float) 3 * radius / 4 - offsetPercent * 1 * radius / 12;
            mSmallBall.rightX = mSmallBall.x + mSmallBall.radius;
            mSmallBall.leftX = mSmallBall.x - mSmallBall.radius;
            rightX = mStartPoint.rightX + mElasticDistance * offsetPercent;
            leftX = mStartPoint.leftX + mElasticDistance * offsetPercent;
            x = mStartPoint.x + mElasticDistance * offsetPercent;
            topX = mStartPoint.topX + mElasticDistance * offsetPercent;
            bottomX = mStartPoint.bottomX + mElasticDistance * offsetPercent;
            mStatusPoint12.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        }
        // Both bridge control points sit midway between the two centers, level with the big ball's
        // top and bottom, so the bridge bows out to the full ball height.
        cp1x = (mSmallBall.x + x) / 2;
        cp1y = y - radius;
        cp2x = (mSmallBall.x + x) / 2;
        cp2y = y + radius;
    }

    /**
     * The second stage, after the first stage, the two balls separate
     */
    private void animStatus2() {
        // Maps percent 0.13–0.33 onto 0–1; 0.23 gives 0.5.
        float offsetPercent = (mAnimPercent - (float) 0.13) * 5;
        mIsDrawTwoBall = true;
        // Subtracting r/6 at full progress continues the small radius from 2r/3 down to r/2, which
        // is 26.67 to 20 at r 40.
        float sub = 0.16666669f * radius * offsetPercent;
        mSmallBall.radius = (float) 2 * radius / 3 - sub;
        mSmallBall.leftX = mSmallBall.x - mSmallBall.radius;
        mSmallBall.rightX = mSmallBall.x + mSmallBall.radius;
        if (mDirection == DIRECTION_LEFT) {
            mSmallBall.x = mStartPoint.rightX - (float) 3 * radius / 4;
            // The center and leading side advance from the stage-1 position (start ± elastic
            // distance) by 5/7 of the move minus that distance, ending 5/7 along. For a move of
            // 140 at r 40, that is 24 + 76 = 100. The trailing side keeps its last value, so the
            // ball stretches.
            leftX = mStatusPoint11.leftX - offsetPercent * (5 * mMoveDistance / 7 - mElasticDistance);
            x = mStatusPoint11.x - offsetPercent * (5 * mMoveDistance / 7 - mElasticDistance);
            topX = x;
            bottomX = x;
            // Top and bottom offsets fall from 22.08 to 18.16 at r 40, flattening the stretched
            // ball.
            offsetTop = radius * circleKappa - radius * (stretchFactor - circleKappa) * offsetPercent;
            offsetBottom = radius * circleKappa - radius * (stretchFactor - circleKappa) * offsetPercent;
            // Stage 3 starts from the values in mStatusPoint21.
            mStatusPoint21.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        } else if (mDirection == DIRECTION_RIGHT) {
            rightX = mStatusPoint12.rightX + offsetPercent * (5 * mMoveDistance / 7 - mElasticDistance);
            x = mStatusPoint12.x + offsetPercent * (5 * mMoveDistance / 7 - mElasticDistance);
            topX = x;
            bottomX = x;
            offsetTop = radius * circleKappa - radius * (stretchFactor - circleKappa) * offsetPercent;
            offsetBottom = radius * circleKappa - radius * (stretchFactor - circleKappa) * offsetPercent;
            mStatusPoint22.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        }
        // Control points sit two thirds of the way from the small center toward the big one. Their
        // y values move from the big ball's top and bottom toward the small ball's y ∓ 1.45 times
        // its radius. With the balls level and the small radius r/2, cp1y ends at y - 0.725r,
        // pinching the neck.
        cp1x = mSmallBall.x + (x - mSmallBall.x) * 2 / 3f;
        cp1y = y - radius + (mSmallBall.y - mSmallBall.radius * 1.45f - y + radius) * offsetPercent;
        cp2x = mSmallBall.x + (x - mSmallBall.x) * 2 / 3f;
        cp2y = y + radius - (mSmallBall.y - mSmallBall.radius * 1.45f - y + radius) * offsetPercent;
    }

    /**
     * Third stage: the small ball stops at one end, the big ball continues to move and bulges at the sides
     */
    private void animStatus3() {
        // Maps percent 0.33–0.6 onto 0–1, since 3.7037036 is 1/0.27; 0.465 gives 0.5.
        float offsetPercent = (mAnimPercent - (float) 0.33) * 3.7037036f;
        // Only one outline is drawn from here on.
        mIsDrawTwoBall = false;
        if (mDirection == DIRECTION_LEFT) {
            // Each of left, center and right moves from the stage-2 helper by a fraction of its
            // gap to the end. The absolute value with an explicit minus always moves left: a gap
            // of 40 at 0.5 moves 20.
            leftX = mStatusPoint21.leftX - Math.abs((mEndPoint.leftX - mStatusPoint21.leftX) * offsetPercent);
            x = mStatusPoint21.x - Math.abs((mEndPoint.x - mStatusPoint21.x) * offsetPercent);
            rightX = mStatusPoint21.rightX - Math.abs((mEndPoint.rightX - mStatusPoint21.rightX) * offsetPercent);
            topX = x;
            bottomX = x;
            // Top and bottom offsets grow from 22.08 to 26 (0.65r) at r 40, bulging the sides. The
            // trailing offset drops to 18.94, sharpening the tail.
            offsetTop = radius * circleKappa + radius * (stretchFactor - circleKappa) * offsetPercent;
            offsetBottom = radius * circleKappa + radius * (stretchFactor - circleKappa) * offsetPercent;
            offsetRight = radius * circleKappa - offsetPercent * (radius * 0.8f * (stretchFactor - circleKappa));
            mStatusPoint31.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        } else if (mDirection == DIRECTION_RIGHT) {
            rightX = mStatusPoint22.rightX + Math.abs(mEndPoint.rightX - mStatusPoint22.rightX) * offsetPercent;
            x = mStatusPoint22.x + Math.abs(mEndPoint.x - mStatusPoint22.x) * offsetPercent;
            leftX = mStatusPoint22.leftX + Math.abs(mEndPoint.leftX - mStatusPoint22.leftX) * offsetPercent;
            topX = x;
            bottomX = x;
            offsetTop = radius * circleKappa + radius * (stretchFactor - circleKappa) * offsetPercent;
            offsetBottom = radius * circleKappa + radius * (stretchFactor - circleKappa) * offsetPercent;
            offsetLeft = radius * circleKappa - offsetPercent * (radius * 0.8f * (stretchFactor - circleKappa));
            mStatusPoint32.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        }
    }

    /**
     * The fourth stage, the ball sits at the end point and its sides contract
     */
    private void animStatus4() {
        // Maps percent 0.6–0.73 onto 0–1, since 7.692308 is 1/0.13.
        float offsetPercent = (mAnimPercent - (float) 0.6) * 7.692308f;
        mIsDrawTwoBall = false;
        if (mDirection == DIRECTION_LEFT) {
            // The center snaps to the end, and each side moves inward by up to a quarter of the
            // elastic distance: 6 at r 40, narrowing the width from 80 to 68.
            rightX = mEndPoint.rightX - 0.25f * offsetPercent * mElasticDistance;
            leftX = mEndPoint.leftX + 0.25f * offsetPercent * mElasticDistance;
            x = mEndPoint.x;
            bottomX = x;
            topX = x;
            // Stage 5 starts from the values in mStatusPoint41.
            mStatusPoint41.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        } else if (mDirection == DIRECTION_RIGHT) {
            rightX = mEndPoint.rightX - 0.25f * offsetPercent * mElasticDistance;
            leftX = mEndPoint.leftX + 0.25f * offsetPercent * mElasticDistance;
            x = mEndPoint.x;
            bottomX = x;
            topX = x;
            mStatusPoint42.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        }
    }

    /**
     * The fifth stage, the sides extend back towards the end point's outline
     */
    private void animStatus5() {
        // Maps percent 0.73–1 onto 0–1.
        float offsetPercent = (mAnimPercent - (float) 0.73) * 3.7037036f;
        mIsDrawTwoBall = false;
        if (mDirection == DIRECTION_LEFT) {
            // Both sides move outward from the stage-4 helper by a fraction of their gap to the
            // end's sides, reaching them when offsetPercent is 1.
            rightX = mStatusPoint41.rightX + Math.abs(mEndPoint.rightX - mStatusPoint41.rightX) * offsetPercent;
            leftX = mStatusPoint41.leftX - offsetPercent * Math.abs((mEndPoint.leftX - mStatusPoint41.leftX));
            x = mEndPoint.x;
            bottomX = x;
            topX = x;
            mStatusPoint51.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        } else if (mDirection == DIRECTION_RIGHT) {
            rightX = mStatusPoint42.rightX + Math.abs(mEndPoint.rightX - mStatusPoint42.rightX) * offsetPercent;
            leftX = mStatusPoint42.leftX - offsetPercent * Math.abs((mEndPoint.leftX - mStatusPoint42.leftX));
            x = mEndPoint.x;
            bottomX = x;
            topX = x;
            mStatusPoint52.refresh(x, y, topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
        }
    }

    /**
     * The sixth stage is stationary and one ball remains
     */
    private void animStatus6() {
        // Copies the end outline exactly, leaving one resting ball.
        mIsDrawTwoBall = false;
        rightX = mEndPoint.rightX;
        leftX = mEndPoint.leftX;
        x = mEndPoint.x;
        bottomX = x;
        topX = x;
    }

    /**
     * Draw an elastic ball
     *
     * @param topX              top point x
     * @param topY              top point y
     * @param topXLeftOffset    top point left control offset
     * @param topXRightOffset   top point right control offset
     * @param bottomX           bottom point x
     * @param bottomY           bottom point y
     * @param bottomLeftOffset  bottom point left control offset
     * @param bottomRightOffset bottom point right control offset
     * @param leftX             left point x
     * @param leftY             left point y
     * @param leftTopOffset     left point top control offset
     * @param leftBottomOffset  left point bottom control offset
     * @param rightX            right point x
     * @param rightY            right point y
     * @param rightTopOffset    right point top control offset
     * @param rightBottomOffset right point bottom control offset
     * @return outline of the ball
     */
    private Path drawElasticCircle(float topX, float topY, float topXLeftOffset, float topXRightOffset, float bottomX, float bottomY, float bottomLeftOffset, float bottomRightOffset, float leftX, float leftY, float leftTopOffset, float leftBottomOffset, float rightX, float rightY, float rightTopOffset, float rightBottomOffset) {

        // Top and bottom control points are offset horizontally and side control points
        // vertically, so each curve meets its edge point tangent to a circle there.
        PointF topLeftPointF = new PointF();
        topLeftPointF.x = topX - topXLeftOffset;
        topLeftPointF.y = topY;
        PointF topRightPointF = new PointF();
        topRightPointF.x = topX + topXRightOffset;
        topRightPointF.y = topY;
        PointF bottomLeftPointF = new PointF();
        bottomLeftPointF.x = bottomX - bottomLeftOffset;
        bottomLeftPointF.y = bottomY;
        PointF bottomRightPointF = new PointF();
        bottomRightPointF.x = bottomX + bottomRightOffset;
        bottomRightPointF.y = bottomY;
        PointF leftTopPointF = new PointF();
        leftTopPointF.x = leftX;
        leftTopPointF.y = leftY - leftTopOffset;
        PointF leftBottomPointF = new PointF();
        leftBottomPointF.x = leftX;
        leftBottomPointF.y = leftY + leftBottomOffset;
        PointF rightTopPointF = new PointF();
        rightTopPointF.x = rightX;
        rightTopPointF.y = rightY - rightTopOffset;
        PointF rightBottomPointF = new PointF();
        rightBottomPointF.x = rightX;
        rightBottomPointF.y = rightY + rightBottomOffset;
        Path path = new Path();
        // Four cubics run top to left to bottom to right and back to top. With offsets of kappa
        // times radius and points one radius out, they trace a circle; changing one offset
        // reshapes only the two quarters that meet at that point.
        path.moveTo(topX, topY);
        path.cubicTo(topLeftPointF.x, topLeftPointF.y, leftTopPointF.x, leftTopPointF.y, leftX, leftY);
        path.cubicTo(leftBottomPointF.x, leftBottomPointF.y, bottomLeftPointF.x, bottomLeftPointF.y, bottomX, bottomY);
        path.cubicTo(bottomRightPointF.x, bottomRightPointF.y, rightBottomPointF.x, rightBottomPointF.y, rightX, rightY);
        path.cubicTo(rightTopPointF.x, rightTopPointF.y, topRightPointF.x, topRightPointF.y, topX, topY);
        return path;
    }

    /**
     * When the gap between the two balls is existing, draw the curve connection between the two balls
     *
     * @return connecting path, or null when only one ball is drawn
     */
    private Path drawTwoElasticCircles() {
        // Null tells the callback that only one ball is shown.
        if (!mIsDrawTwoBall) {
            return null;
        }
        // k is the radius difference over the signed distance between centers, the sine of the
        // angle the outer tangents make with the line of centers. Math.asin returns NaN when |k|
        // exceeds 1, and equal centers divide by zero.
        float k = (radius - mSmallBall.radius) / (x - mSmallBall.x);
        float c = (float) Math.asin(k);
        float cosc = (float) Math.cos(c);

        // Tangent points on each circle shift back along x by radius·k and up or down by
        // radius·cos c. For R 40, small radius 30 and centers 20 apart, k is 0.5 and cos c is
        // 0.866: the small top point is (sx-15, sy-25.98) and the big one (x-20, y-34.64).
        float topRightX = mSmallBall.x - mSmallBall.radius * k;
        float topRightY = mSmallBall.y - mSmallBall.radius * cosc;

        float bottomRightX = mSmallBall.x - mSmallBall.radius * k;
        float bottomRightY = mSmallBall.y + mSmallBall.radius * cosc;


        float topLeftX = x - radius * k;
        float topLeftY = y - radius * cosc;

        float bottomLeftX = x - k * radius;
        float bottomLeftY = y + cosc * radius;
        Path path = new Path();
        // The path goes from the small top point, curves via cp1 to the big top point, runs
        // straight down, curves via cp2 to the small bottom point, then closes straight back up.
        path.moveTo(topRightX, topRightY);
        path.quadTo(cp1x, cp1y, topLeftX, topLeftY);
        path.lineTo(bottomLeftX, bottomLeftY);
        path.quadTo(cp2x, cp2y, bottomRightX, bottomRightY);
        path.lineTo(topRightX, topRightY);
        return path;
    }


    /**
     * Find the distance between two points
     *
     * @param x1 one of  x
     * @param y1 one of  y
     * @param x2 two of  x
     * @param y2 two of  y
     * @return distance
     */
    private float getDistance(float x1, float y1, float x2, float y2) {
        // For example, (0, 0) and (3, 4) are 5 apart.
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }


    /**
     * Called once per animation call with the results just computed.
     */
    public interface ElasticBallInterface {
        /**
         * Corresponding Elastic Ball Path
         *
         * @param path      big ball Path
         * @param pathSmall connecting path between the two balls, or null
         * @param ball      small Ball
         */
        void onChange(Path path, Path pathSmall, Ball ball);
    }

}
