package app.morph;

public abstract class FloatMath {
    /**
     * Rounds to the nearest int, e.g. 2.5 gives 3 and -2.5 gives -2.
     */
    public static int toInt(float value) {
        return Math.round(value);
    }
}
