/*
 * Stateless static helpers over primitive numbers; the private constructor keeps the class from
 * being instantiated.
 */
package de.belmeza.lib.common.virtual;

/**
 * Small numeric helpers: limiting a value to a range, rounding to decimal places and a division
 * that is safe against a zero divisor.
 */
public final class NumberCommon
{
    private NumberCommon() {}

    /**
     * Limits value to the range [min, max]: below min gives min, above max gives max.
     */
    public static int clamp(final int value, final int min, final int max)
    {
        // Math.max is applied last, so when min is above max the result is always min: clamp(5,
        // 10, 0) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    /** @see #clamp(int, int, int) */
    public static long clamp(final long value, final long min, final long max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /** @see #clamp(int, int, int) */
    public static float clamp(final float value, final float min, final float max)
    {
        // A NaN value stays NaN, because Math.min and Math.max return NaN when either argument is
        // NaN.
        return Math.max(min, Math.min(max, value));
    }

    /** @see #clamp(int, int, int) */
    public static double clamp(final double value, final double min, final double max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds value half up to the given number of decimal places, e.g. roundBy(8.123456, 5) gives
     * 8.12346.
     */
    public static double roundBy(final double value, final int places)
    {
        final double factor = Math.pow(10, places);
        // Math.round rounds halves toward positive infinity, so roundBy(2.5, 0) gives 3.0 and
        // roundBy(-2.5, 0) gives -2.0. A negative places value rounds to tens or hundreds, e.g.
        // roundBy(1234, -2) gives 1200.0.
        return Math.round(value * factor) / factor;
    }

    /**
     * Divides dividend by divisor; a divisor of 0 gives 0 instead of infinity or NaN.
     */
    public static float div(final float dividend, final float divisor)
    {
        // -0f == 0f is true, so a negative zero divisor also gives 0.
        return divisor == 0f ? 0f : dividend / divisor;
    }
}
