package com.pa.solvavia.ui.components;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Generic class for the swipes direction in any kind of views e.g. View, TextView, etc..
 *
 */
public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {
            float dx = e2.getX() - e1.getX();
            // Screen y grows downward, so positive dy is downward: a swipe straight down gives 90,
            // straight up 270.
            float dy = e2.getY() - e1.getY();

            // angle in degrees
            double degrees = ((Math.atan2(dy, dx) + Math.PI) * 180) / Math.PI;
            // Adding π and then 180° cancels out modulo 360, so degrees is the plain atan2 angle
            // in the range [0, 360). For example, a swipe straight right gives 0.
            degrees += 180;
            degrees %= 360;

            // Important: for left, right, up, and down our "0" is on the right (like a unit circle)
            int swipeDirection = SwipeDirection.fromAngle(degrees);
            return onSwipeDirection(swipeDirection);
        } else {
            return false;
        }
    }

    /**
     * Swipe Direction.
     *
     * @param direction one of the {@link SwipeDirection} constants
     */
    public abstract boolean onSwipeDirection(int direction);

    /**
     * Desc:
     * Constants that represent swipe angles in degrees.
     * <p>
     * Translations:
     * Left Swipe:   [135 - 225]
     * Right Swipe:  [315 - 45]
     * Up Swipe:     [225 - 315]
     * Down Swipe:   [45 - 135]
     */
    public static final class SwipeDirection {

        /**
         * [135 - 225]
         */
        public static final int LEFT = 3;
        /**
         * [315 - 45]
         */
        public static final int RIGHT = 4;
        /**
         * [225 - 315]
         */
        public static final int UP = 2;
        /**
         * [45 - 135]
         */
        public static final int DOWN = 1;

        /**
         * All swipe directions.
         */
        private static final int[] VALUES = {DOWN, UP, LEFT, RIGHT};

        /**
         * Default Constructor.
         */
        protected SwipeDirection() {

        }

        /**
         * Helper method.  Converts angle (in degrees) into direction (up, down, left, right)
         *
         * @param degrees representing the swipe degree.
         */
        public static int fromAngle(double degrees) {
            if (isInRange(degrees, 45f, 135f)) {
                return SwipeDirection.DOWN;
            } else if (isInRange(degrees, 0f, 45f) || isInRange(degrees, 315f, 360f)) {
                return SwipeDirection.RIGHT;
            } else if (isInRange(degrees, 225f, 315f)) {
                return SwipeDirection.UP;
            } else {
                // Anything not covered above falls through to LEFT, which covers [135, 225).
                return SwipeDirection.LEFT;
            }
        }

        /**
         * Checks if a numerical value (like degrees) is between a min and max.
         *
         * @param min is a float value representing the minimum degree.
         * @param max is a float value representing the maximum degree.
         */
        private static boolean isInRange(double degrees, float min, float max) {
            return degrees >= min && degrees < max;
        }
    }

}
