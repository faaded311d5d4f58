package unnamed;

/**
 * Fixed-point helpers. Values carry 12 fraction bits, so toFixed(1) is 4096.
 */
public final class MathUtil {
    private final static int SHIFT = 12;

    public static int toFixed(int value) {
        return value << SHIFT;
    }

    /** Drops the fraction bits, rounding toward negative infinity. */
    public static int toPixels(int fixed) {
        return fixed >> SHIFT;
    }

    public static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> SHIFT);
    }

    /**
     * Sine of a fixed-point angle in degrees, as a fixed-point value. Uses the Bhaskara
     * approximation 4x(180-x) / (40500-x(180-x)) on each half turn; 30 and 90 degrees are exact.
     */
    public static int sin(int angle) {
        int half = 180 << SHIFT;
        angle %= half << 1;
        if (angle < 0) {
            angle += half << 1;
        }
        int sign = 1;
        if (angle >= half) {
            angle -= half;
            sign = -1;
        }
        long p = (long) angle * (half - angle);
        return sign * (int) ((p << (SHIFT + 2)) / ((40500L << (SHIFT * 2)) - p));
    }

    public static int cos(int angle) {
        return sin(angle + (90 << SHIFT));
    }
}
