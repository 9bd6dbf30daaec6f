/*
 * Clamps an int into a range; min is checked first, so min wins when min exceeds max.
 */
package app.morph;

public abstract class MathUtils {
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
