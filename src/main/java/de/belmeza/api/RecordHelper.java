/*
 * Static helpers for value classes and resources. Each hash method folds its fields from left to
 * right as h * 31 + next, with int overflow wrapping silently; Object fields go through
 * Objects.hashCode, so null counts as 0. formatRecordString builds a "Name[field=value, ...]"
 * string from parallel name and value lists. closeResource picks close, shutdown, recycle or
 * release by the runtime type and rethrows any failure without wrapping it.
 */
package de.belmeza.api;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class RecordHelper {
    /**
     * Double.hashCode folds the bits of doubleToLongBits, so 0.0 and -0.0 hash differently while
     * NaN values that share a bit pattern hash alike.
     */
    public static int hashDoublePairAndObject(double first, double second, Object third) {
        return (((Double.hashCode(first) * 31) + Double.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashDoubleAndObject(double first, Object second) {
        return (Double.hashCode(first) * 31) + Objects.hashCode(second);
    }

    public static int hashFloatPairAndObject(float first, float second, Object third) {
        // Float.floatToIntBits gives the same value as Float.hashCode for the same float.
        return (((Float.floatToIntBits(first) * 31) + Float.floatToIntBits(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashIntsAndDoublePair(int first, int second, int third, double fourth, double fifth) {
        // Each step multiplies the running int by 31 before adding the next field, so the fields'
        // order changes the result.
        return (((((((first * 31) + second) * 31) + third) * 31) + Double.hashCode(fourth)) * 31) + Double.hashCode(fifth);
    }

    public static int hashIntsLongPairAndFourObjects(int first, int second, int third, long fourth, long fifth, Object sixth, Object seventh, Object eighth, Object ninth) {
        return (((((((((((((((first * 31) + second) * 31) + third) * 31) + Long.hashCode(fourth)) * 31) + Long.hashCode(fifth)) * 31) + Objects.hashCode(sixth)) * 31) + Objects.hashCode(seventh)) * 31) + Objects.hashCode(eighth)) * 31) + Objects.hashCode(ninth);
    }

    public static int hashIntPairAndObject(int first, int second, Object third) {
        return (((first * 31) + second) * 31) + Objects.hashCode(third);
    }

    public static int hashIntPairAndTwoObjects(int first, int second, Object third, Object fourth) {
        return (((((first * 31) + second) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static int hashIntPairAndThreeObjects(int first, int second, Object third, Object fourth, Object fifth) {
        return (((((((first * 31) + second) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }

    public static int hashIntPairAndTenObjects(int first, int second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth, Object tenth, Object eleventh, Object twelfth) {
        return (((((((((((((((((((((first * 31) + second) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth)) * 31) + Objects.hashCode(seventh)) * 31) + Objects.hashCode(eighth)) * 31) + Objects.hashCode(ninth)) * 31) + Objects.hashCode(tenth)) * 31) + Objects.hashCode(eleventh)) * 31) + Objects.hashCode(twelfth);
    }

    public static int hashIntAndLongPair(int first, long second, long third) {
        return (((first * 31) + Long.hashCode(second)) * 31) + Long.hashCode(third);
    }

    public static int hashIntFourLongsAndThreeObjects(int first, long second, long third, long fourth, long fifth, Object sixth, Object seventh, Object eighth) {
        return (((((((((((((first * 31) + Long.hashCode(second)) * 31) + Long.hashCode(third)) * 31) + Long.hashCode(fourth)) * 31) + Long.hashCode(fifth)) * 31) + Objects.hashCode(sixth)) * 31) + Objects.hashCode(seventh)) * 31) + Objects.hashCode(eighth);
    }

    public static int hashIntThreeLongsAndObject(int first, long second, long third, long fourth, Object fifth) {
        return (((((((first * 31) + Long.hashCode(second)) * 31) + Long.hashCode(third)) * 31) + Long.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }

    public static int hashIntLongAndObject(int first, long second, Object third) {
        return (((first * 31) + Long.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashIntLongAndTwoObjects(int first, long second, Object third, Object fourth) {
        return (((((first * 31) + Long.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static int hashIntAndObject(int first, Object second) {
        return (first * 31) + Objects.hashCode(second);
    }

    public static int hashIntAndTwoObjects(int first, Object second, Object third) {
        return (((first * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashIntAndThreeObjects(int first, Object second, Object third, Object fourth) {
        return (((((first * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    /**
     * Long.hashCode(v) is (int)(v ^ (v >>> 32)); for example, hashLongPair(1L << 32, 5) gives 1 *
     * 31 + 5 = 36.
     */
    public static int hashLongPair(long first, long second) {
        return (Long.hashCode(first) * 31) + Long.hashCode(second);
    }

    public static int hashFiveLongs(long first, long second, long third, long fourth, long fifth) {
        return (((((((Long.hashCode(first) * 31) + Long.hashCode(second)) * 31) + Long.hashCode(third)) * 31) + Long.hashCode(fourth)) * 31) + Long.hashCode(fifth);
    }

    public static int hashLongAndObject(long first, Object second) {
        return (Long.hashCode(first) * 31) + Objects.hashCode(second);
    }

    public static int hashLongAndTwoObjects(long first, Object second, Object third) {
        return (((Long.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashLongAndThreeObjects(long first, Object second, Object third, Object fourth) {
        return (((((Long.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static int hashObjectPair(Object first, Object second) {
        return (Objects.hashCode(first) * 31) + Objects.hashCode(second);
    }

    public static int hashObjectTriple(Object first, Object second, Object third) {
        return (((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashObjectQuad(Object first, Object second, Object third, Object fourth) {
        return (((((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static int hashObjectQuint(Object first, Object second, Object third, Object fourth, Object fifth) {
        // Used by SelectionData; each argument goes through Objects.hashCode, so the result is
        // whatever that object's hashCode returns.
        return (((((((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }

    public static int hashBooleanAndObject(boolean first, Object second) {
        return (Boolean.hashCode(first) * 31) + Objects.hashCode(second);
    }

    public static int hashBooleanAndTwoObjects(boolean first, Object second, Object third) {
        return (((Boolean.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashBooleanAndThreeObjects(boolean first, Object second, Object third, Object fourth) {
        return (((((Boolean.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static int hashBooleanAndFourObjects(boolean first, Object second, Object third, Object fourth, Object fifth) {
        return (((((((Boolean.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }

    /**
     * Boolean.hashCode is 1231 for true and 1237 for false, so hashBooleanPair(true, false) is
     * 1231 * 31 + 1237 = 39398.
     */
    public static int hashBooleanPair(boolean first, boolean second) {
        return (Boolean.hashCode(first) * 31) + Boolean.hashCode(second);
    }

    public static String formatRecordString(Object[] values, Class type, String fieldNames) {
        // Names are split on ';', and an empty string means no fields. values needs at least as
        // many entries as there are names, or an ArrayIndexOutOfBoundsException is thrown; extra
        // values are ignored.
        String[] names = fieldNames.length() == 0 ? new String[0] : fieldNames.split(";");
        StringBuilder sb = new StringBuilder(type.getSimpleName());
        sb.append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public static void closeResource(Object resource) {
        try {
            // AutoCloseable is tested first, so a type that matches a later branch as well is
            // closed through close().
            if (resource instanceof AutoCloseable) {
                ((AutoCloseable) resource).close();
            } else if (resource instanceof ExecutorService) {
                shutdownAndAwait((ExecutorService) resource);
            } else if (resource instanceof TypedArray) {
                ((TypedArray) resource).recycle();
            } else if (resource instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) resource).release();
            } else if (resource instanceof MediaDrm) {
                ((MediaDrm) resource).release();
            } else if (resource instanceof DrmManagerClient) {
                ((DrmManagerClient) resource).release();
            } else if (resource instanceof ContentProviderClient) {
                ((ContentProviderClient) resource).release();
            } else {
                // Any other type ends in an IllegalArgumentException, which the catch below
                // rethrows unchanged.
                throwUnsupported(resource);
            }
        } catch (Throwable thrown) {
            // Checked exceptions from close() leave this method without wrapping, even though it
            // declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    public static void shutdownAndAwait(ExecutorService executorService) {
        // From Android 7.0 (SDK above M), the common ForkJoinPool is left untouched; other
        // executors go through the shutdown path below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && executorService == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = executorService.isTerminated();
        if (terminated) {
            return;
        }
        executorService.shutdown();
        boolean interrupted = false;
        // Waits in one-day slices until the executor terminates. The first interrupt escalates to
        // shutdownNow, later interrupts only repeat the wait, and the thread's interrupt flag is
        // restored once waiting ends.
        while (!terminated) {
            try {
                terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException ignored) {
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Always throws an IllegalArgumentException with no message and never returns.
     */
    public static void throwUnsupported(Object resource) {
        throw new IllegalArgumentException();
    }

    // Rethrows any throwable without it having to be declared
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write "throw rethrowUnchecked(x)" so the
        // compiler sees that the path ends.
        throw (T) thrown;
    }
}
