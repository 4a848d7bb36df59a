/*
 * Draws random integers from one SecureRandom shared by all callers, with the range worked out
 * from a count of decimal digits.
 */
package de.belmeza.yellowfleetapp.utils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random numbers of a given count of decimal digits.
 */
public final class RandomUtils
{
    private static final Random gRandom = new SecureRandom();

    private RandomUtils() {}

    /**
     * Returns a random non-negative number of at most the given count of decimal digits.
     *
     * @param digits    count of decimal digits (1..9)
     * @param fullDigits true: the number has exactly that many digits (no leading zero, e.g. 1000..9999
     *                  for 4), false: any number from 0 up to the largest number of that many digits
     *                  (e.g. 0..9999 for 4)
     * @return random number
     */
    public static int getRandomNumber(final int digits, final boolean fullDigits)
    {
        if (digits < 1 || digits > 9)
            throw new IllegalArgumentException("digits must be 1..9: " + digits);

        // upper becomes 10^digits. The limit of 1..9 keeps it within int: 9 digits give
        // 1,000,000,000.
        int upper = 1;
        for (int i = 0; i < digits; i++) upper *= 10;

        // Example: digits 4 with fullDigits gives upper 10000 and lower 1000, so nextInt(9000)
        // yields 0..8999 and the result is 1000..9999. For 1 digit the lower bound stays 0, so
        // 0..9 comes back either way.
        final int lower = (fullDigits && digits > 1) ? upper / 10 : 0;
        return lower + gRandom.nextInt(upper - lower);
    }
}
