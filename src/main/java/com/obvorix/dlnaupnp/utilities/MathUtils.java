package com.obvorix.dlnaupnp.utilities;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Mathematical utilities for {@link GestureImageView}.
 */
public class MathUtils {

    /**
     * Calculates the distance between two points in the event.
     *
     * This method should be used for calculations with the onTouchEvent.
     *
     * @param event
     * @return Distance between the two points in the event.
     */
    public static float distance(MotionEvent event) {
        // Needs at least two pointers in the event; pointer indexes 0 and 1 are used.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculates the distance between two points.
     *
     * @param point0
     * @param point1
     * @return Distance between the given points.
     */
    public static float distance(PointF point0, PointF point1) {
        float x = point0.x - point1.x;
        float y = point0.y - point1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculates the distance between two points.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return Distance between the two points.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculates the midpoint between the two points in the event, storing the result
     * in the given PointF.
     *
     * This method should be used for calculations with the onTouchEvent.
     *
     * @param event
     * @param result PointF in which to store the result, preventing new object creation.
     */
    public static void midpoint(MotionEvent event, PointF result) {
        midpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1), result);
    }

    /**
     * Calculates the midpoint between the points, storing the result in the
     * given PointF.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param result PointF in which to store the result, preventing new object creation.
     */
    public static void midpoint(float x1, float y1, float x2, float y2, PointF result) {
        // Overwrites result in place, e.g. (0,0) and (4,2) give (2,1).
        result.x = (x1 + x2) / 2;
        result.y = (y1 + y2) / 2;
    }

    /**
     * Rotates the point around a center by the given radians angle.
     *
     * @param point The PointF to rotate
     * @param center Center to rotate around.
     * @param radians Angle in radians.
     */
    public void rotate(PointF point, PointF center, float radians) {
        // Unlike the other helpers this is an instance method. Coordinates are copied before point
        // is written, so point and center may be the same object.
        float x = point.x, y = point.y;
        float originX = center.x, originY = center.y;
        // Translates to the center, applies the 2D rotation matrix, then translates back: (2,0)
        // about (0,0) by pi/2 gives (0,2). With screen y pointing down, a positive angle turns
        // clockwise.
        float newX = (float) Math.cos(radians) * (x - originX) - (float) Math.sin(radians) * (y - originY) + originX;
        float newY = (float) Math.sin(radians) * (x - originX) + (float) Math.cos(radians) * (y - originY) + originY;
        point.x = newX;
        point.y = newY;
    }

    /**
     * Calculates the angle between two points, in radians.
     * @param point0
     * @param point1
     * @return Angle in radians.
     */
    public static float angle(PointF point0, PointF point1) {
        return angle(point0.x, point0.y, point1.x, point1.y);
    }

    /**
     * Calculates the angle between two points, in radians.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return Angle in radians.
     */
    public static float angle(float x1, float y1, float x2, float y2) {
        // The direction is from the first point to the second: (0,0) to (0,1) gives pi/2. The
        // result is in -pi..pi, and identical points give 0.
        float y = y2 - y1;
        float x = x2 - x1;
        return (float) Math.atan2(y, x);
    }
}
