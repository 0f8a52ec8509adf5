/*
 * Classifies a fling into one of four directions and hands it to onSwipe, which subclasses
 * override; the default returns false for every swipe. The direction comes from the angle between
 * the fling's start and end points, measured counter-clockwise from the positive x axis with
 * screen y flipped, so a move upward is 90 degrees.
 */
package com.valrivex.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public boolean onSwipe(SwipeDirection direction) {
        return false;
    }

    public double calculateAngle(float x1, float y1, float x2, float y2) {
        // Adding π and then 180 degrees totals a full turn, so the result is the usual angle
        // wrapped into [0, 360); a move straight up gives π/2 + π, or 270, plus 180 = 450, mod 360
        // = 90.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }

    public SwipeDirection getSwipeDirection(float x1, float y1, float x2, float y2) {
        return SwipeDirection.fromAngle(calculateAngle(x1, y1, x2, y2));
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return onSwipe(getSwipeDirection(event1.getX(), event1.getY(), event2.getX(), event2.getY()));
    }

    public enum SwipeDirection {

        up,
        down,
        left,
        right;

        public static SwipeDirection fromAngle(double inputAngle) {
            // The ranges are half-open, so 45 counts as up, 225 as down and 315 as right, and
            // everything from 135 up to 225 falls through to left.
            if (isAngleInRange(inputAngle, 45, 135)) {
                return SwipeDirection.up;
            } else if (isAngleInRange(inputAngle, 0, 45) || isAngleInRange(inputAngle, 315, 360)) {
                return SwipeDirection.right;
            } else if (isAngleInRange(inputAngle, 225, 315)) {
                return SwipeDirection.down;
            } else {
                return SwipeDirection.left;
            }
        }

        private static boolean isAngleInRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }

    }

}
