package com.jaltatia.utils;

/**
 * A circle given by its centre and radius, plus the four anchor points (top, bottom, left, right)
 * that an outline through cubic Bezier quarters passes through.
 */
public class Ball {
    public float x, y, radius;
    public float topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY;

    public Ball(float x, float y, float radius) {
        this.radius = radius;
        // Anchors start on the circle; top is y - radius because screen y grows downward.
        refresh(x, y, x, y - radius, x, y + radius, x - radius, y, x + radius, y);
    }

    /**
     * Shifts the centre and every anchor by (tx, ty).
     */
    public void setTranslate(float tx, float ty) {
        // Anchors move with the centre, so a deformed outline keeps its shape; the radius is
        // unchanged.
        refresh(x + tx, y + ty, topX + tx, topY + ty, bottomX + tx, bottomY + ty,
                leftX + tx, leftY + ty, rightX + tx, rightY + ty);
    }

    /**
     * Copies centre, radius and anchors from src.
     */
    public void refresh(Ball src) {
        radius = src.radius;
        refresh(src.x, src.y, src.topX, src.topY, src.bottomX, src.bottomY,
                src.leftX, src.leftY, src.rightX, src.rightY);
    }

    /**
     * Sets positions only; the radius is left as it was.
     */
    public void refresh(float x, float y, float topX, float topY, float bottomX, float bottomY,
                        float leftX, float leftY, float rightX, float rightY) {
        this.x = x;
        this.y = y;
        this.topX = topX;
        this.topY = topY;
        this.bottomX = bottomX;
        this.bottomY = bottomY;
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
    }
}
