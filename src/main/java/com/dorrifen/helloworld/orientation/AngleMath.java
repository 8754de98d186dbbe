/*
 * Degree helpers: normalize wraps a value into [0, 360), delta gives the signed shortest turn
 * between two angles, and smooth steps a fraction of that turn.
 */
package com.dorrifen.helloworld.orientation;

public final class AngleMath {
    private AngleMath() {
    }

    public static float smooth(Float current, float target, float factor) {
        if (current == null) {
            return normalize(target);
        }
        return normalize(current + delta(current, target) * factor);
    }

    public static float delta(float currentDegrees, float targetDegrees) {
        // Example: current 350, target 10 gives (200 % 360) - 180 = 20, a short 20-degree turn.
        return ((targetDegrees - currentDegrees + 540f) % 360f) - 180f;
    }

    public static float normalize(float degrees) {
        float normalized = degrees % 360f;
        return normalized < 0f ? normalized + 360f : normalized;
    }
}
