/*
 * Static helpers. The hashCombine methods fold several values into one int hash. formatNamedFields
 * builds a "Name[a=1, b=2]" text from a list of names and an array of values. The immutableSetOf
 * methods wrap Set.of, and closeResource releases a resource of one of several kinds. Every hash
 * method uses the same scheme: start with the first value's hash, then for each further value
 * multiply the running result by 31 and add that value's hash, in parameter order. closeResource
 * picks its action by the runtime type, shuts an ExecutorService down through shutdownAndAwait,
 * and sends every failure through rethrowUnchecked, which throws it again unwrapped.
 */
package de.belmeza.auth;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * A class to contain synthetic backports of library methods.
 */
public final class LibraryBackports {
    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineDoublesObject(double v1, double v2, Object v3) {
        // Double.hashCode XORs the upper and lower 32 bits of the value's bit pattern. So 0.0
        // hashes to 0 but -0.0 hashes to -2147483648, and every NaN hashes alike. Objects.hashCode
        // gives 0 for a null v3.
        return (((java.lang.Double.hashCode(v1)) * 31 + (java.lang.Double.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineDoubleObject(double v1, Object v2) {
        return ((java.lang.Double.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineFloatsObject(float v1, float v2, Object v3) {
        return (((java.lang.Float.hashCode(v1)) * 31 + (java.lang.Float.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineInts(int v1, int v2, int v3) {
        // Worked example: hashCombineInts(1, 2, 3) = (1 * 31 + 2) * 31 + 3 = 33 * 31 + 3 = 1026.
        // The int arithmetic wraps on overflow without an error, so large inputs give a wrapped
        // but still repeatable result.
        return ((v1 * 31 + v2) * 31 + v3);
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntsDoubles(int v1, int v2, int v3, double v4, double v5) {
        return ((((v1 * 31 + v2) * 31 + v3) * 31 + (java.lang.Double.hashCode(v4))) * 31 + (java.lang.Double.hashCode(v5)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntsLongsObjects(int v1, int v2, int v3, long v4, long v5, Object v6, Object v7, Object v8, Object v9) {
        // This is the same fold over nine values. Long.hashCode XORs the two 32-bit halves, so 1L
        // and 1L << 32 both hash to 1, a non-negative long below 2^31 hashes to itself, and -1L
        // hashes to 0.
        return (((((((v1 * 31 + v2) * 31 + v3) * 31 + (java.lang.Long.hashCode(v4))) * 31 + (java.lang.Long.hashCode(v5))) * 31 + (java.util.Objects.hashCode(v6))) * 31 + (java.util.Objects.hashCode(v7))) * 31 + (java.util.Objects.hashCode(v8))) * 31 + (java.util.Objects.hashCode(v9));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntIntObject(int v1, int v2, Object v3) {
        return ((v1 * 31 + v2) * 31 + (java.util.Objects.hashCode(v3)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntIntObjects(int v1, int v2, Object v3, Object v4) {
        return (((v1 * 31 + v2) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntIntThreeObjects(int v1, int v2, Object v3, Object v4, Object v5) {
        return (((v1 * 31 + v2) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4))) * 31 + (java.util.Objects.hashCode(v5));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntIntTenObjects(int v1, int v2, Object v3, Object v4, Object v5, Object v6, Object v7, Object v8, Object v9, Object v10, Object v11, Object v12) {
        // Each step multiplies by 31, so swapping two arguments generally changes the result. The
        // parameter order is part of the hash, and every caller of one overload must pass its
        // values in the same order for equal objects to hash equally.
        return (((((((((((v1 * 31 + v2) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4))) * 31 + (java.util.Objects.hashCode(v5))) * 31 + (java.util.Objects.hashCode(v6))) * 31 + (java.util.Objects.hashCode(v7))) * 31 + (java.util.Objects.hashCode(v8))) * 31 + (java.util.Objects.hashCode(v9))) * 31 + (java.util.Objects.hashCode(v10))) * 31 + (java.util.Objects.hashCode(v11))) * 31 + (java.util.Objects.hashCode(v12)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntLongs(int v1, long v2, long v3) {
        return ((v1 * 31 + (java.lang.Long.hashCode(v2))) * 31 + (java.lang.Long.hashCode(v3)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntLongsObjects(int v1, long v2, long v3, long v4, long v5, Object v6, Object v7, Object v8) {
        return ((((((v1 * 31 + (java.lang.Long.hashCode(v2))) * 31 + (java.lang.Long.hashCode(v3))) * 31 + (java.lang.Long.hashCode(v4))) * 31 + (java.lang.Long.hashCode(v5))) * 31 + (java.util.Objects.hashCode(v6))) * 31 + (java.util.Objects.hashCode(v7))) * 31 + (java.util.Objects.hashCode(v8));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntLongsThreeObject(int v1, long v2, long v3, long v4, Object v5) {
        return (((v1 * 31 + (java.lang.Long.hashCode(v2))) * 31 + (java.lang.Long.hashCode(v3))) * 31 + (java.lang.Long.hashCode(v4))) * 31 + (java.util.Objects.hashCode(v5));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntLongObject(int v1, long v2, Object v3) {
        return ((v1 * 31 + (java.lang.Long.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntLongObjects(int v1, long v2, Object v3, Object v4) {
        return (((v1 * 31 + (java.lang.Long.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntObject(int v1, Object v2) {
        // This is the shortest form of the fold: hashCombineIntObject(2, null) = 2 * 31 + 0 = 62.
        return (v1 * 31 + (java.util.Objects.hashCode(v2)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntObjects(int v1, Object v2, Object v3) {
        return ((v1 * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineIntThreeObjects(int v1, Object v2, Object v3, Object v4) {
        return (((v1 * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineLongDoubles(long v1, double v2, double v3) {
        return ((java.lang.Long.hashCode(v1)) * 31 + (java.lang.Double.hashCode(v2))) * 31 + (java.lang.Double.hashCode(v3));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineLongs(long v1, long v2) {
        return ((java.lang.Long.hashCode(v1)) * 31 + (java.lang.Long.hashCode(v2)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineFiveLongs(long v1, long v2, long v3, long v4, long v5) {
        return ((( (java.lang.Long.hashCode(v1)) * 31 + (java.lang.Long.hashCode(v2)) ) * 31 + (java.lang.Long.hashCode(v3))) * 31 + (java.lang.Long.hashCode(v4))) * 31 + (java.lang.Long.hashCode(v5));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineLongObject(long v1, Object v2) {
        return (java.lang.Long.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineLongObjects(long v1, Object v2, Object v3) {
        return ((java.lang.Long.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineLongThreeObjects(long v1, Object v2, Object v3, Object v4) {
        return (((java.lang.Long.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineObjects(Object v1, Object v2) {
        // Two nulls give 0 * 31 + 0 = 0, the same hash as any other pair whose hashes cancel out
        // in wrapped int arithmetic.
        return (java.util.Objects.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineThreeObjects(Object v1, Object v2, Object v3) {
        return ((java.util.Objects.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineFourObjects(Object v1, Object v2, Object v3, Object v4) {
        return (((java.util.Objects.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineFiveObjects(Object v1, Object v2, Object v3, Object v4, Object v5) {
        return ((((java.util.Objects.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4))) * 31 + (java.util.Objects.hashCode(v5));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolIntObject(boolean v1, int v2, Object v3) {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the boolean adds one of
        // these fixed values rather than 1 or 0.
        return ((java.lang.Boolean.hashCode(v1)) * 31 + v2) * 31 + (java.util.Objects.hashCode(v3));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolObject(boolean v1, Object v2) {
        return (java.lang.Boolean.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolObjects(boolean v1, Object v2, Object v3) {
        return ((java.lang.Boolean.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolThreeObjects(boolean v1, Object v2, Object v3, Object v4) {
        return (((java.lang.Boolean.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolFourObjects(boolean v1, Object v2, Object v3, Object v4, Object v5) {
        return ((((java.lang.Boolean.hashCode(v1)) * 31 + (java.util.Objects.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4))) * 31 + (java.util.Objects.hashCode(v5));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBools(boolean v1, boolean v2) {
        // Worked example: hashCombineBools(true, false) = 1231 * 31 + 1237 = 38161 + 1237 = 39398.
        return ((java.lang.Boolean.hashCode(v1)) * 31 + (java.lang.Boolean.hashCode(v2)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolsIntObject(boolean v1, boolean v2, int v3, Object v4) {
        return (((java.lang.Boolean.hashCode(v1)) * 31 + (java.lang.Boolean.hashCode(v2))) * 31 + v3) * 31 + (java.util.Objects.hashCode(v4));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolsIntObjects(boolean v1, boolean v2, int v3, Object v4, Object v5) {
        return (((( (java.lang.Boolean.hashCode(v1)) * 31 + (java.lang.Boolean.hashCode(v2)) ) * 31 + v3) * 31 + (java.util.Objects.hashCode(v4))) * 31 + (java.util.Objects.hashCode(v5)));
    }

    /** Combines the hash codes of the given {@code values} into a single hash code. */
    public static int hashCombineBoolsThreeObjects(boolean v1, boolean v2, Object v3, Object v4, Object v5) {
        return ((((java.lang.Boolean.hashCode(v1)) * 31 + (java.lang.Boolean.hashCode(v2))) * 31 + (java.util.Objects.hashCode(v3))) * 31 + (java.util.Objects.hashCode(v4))) * 31 + (java.util.Objects.hashCode(v5));
    }

    /** Formats name/value pairs of class fields in a human-readable string. */
    public static String formatNamedFields(Object[] values, Class klass, String fieldNames) {
        // Splitting an empty string yields one empty element, so the empty case is handled first
        // to give no fields at all. Trailing empty parts are dropped by split, so "x;y;" still
        // gives two names.
        String[] names = (fieldNames.isEmpty() ? new String[] {} : fieldNames.split(";"));
        StringBuilder result = new StringBuilder();
        result.append(klass.getSimpleName()).append("[");
        // The names drive the loop, so values must hold at least names.length entries, and any
        // extra values are ignored. Example: values {1, "a"}, a class named Point and "x;y" give
        // "Point[x=1, y=a]".
        for (int i = 0; i < names.length; i++) {
            // append(Object) writes "null" for a null value.
            result.append(names[i]).append("=").append(values[i]);
            // The separator goes between entries only, never after the last one.
            if (i != names.length - 1) {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }

    public static Set immutableSetOf(Object o1) {
        // Set.of throws NullPointerException for a null element, and the set it returns can't be
        // modified.
        return Set.of(o1);
    }

    public static Set immutableSetOfTwo(Object o1, Object o2) {
        // Set.of also throws IllegalArgumentException for duplicate elements, so two equal
        // arguments fail here instead of collapsing into one entry.
        return Set.of(o1, o2);
    }

    public static Set immutableSetOfThree(Object o1, Object o2, Object o3) {
        return Set.of(o1, o2, o3);
    }

    public static Set immutableSetOfFour(Object o1, Object o2, Object o3, Object o4) {
        return Set.of(o1, o2, o3, o4);
    }

    /**
     * Closes or releases the given resource, rethrowing any failure unchecked.
     * @param r The object to close
     */
    public static void closeResource(Object r) {
        try {
            // The branches are tried in order. A resource that implements AutoCloseable is closed
            // by this first branch even if it is also one of the later types.
            if (r instanceof AutoCloseable) {
                ((AutoCloseable) r).close();
            } else if (r instanceof ExecutorService) {
                // An executor is shut down and waited for, which can block the calling thread
                // until its tasks end.
                shutdownAndAwait((ExecutorService)r);
            } else if (r instanceof TypedArray) {
                ((TypedArray) r).recycle();
            } else if (r instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) r).release();
            } else if (r instanceof MediaDrm) {
                ((MediaDrm) r).release();
            } else {
                // Any other type throws IllegalArgumentException, which the catch below passes on
                // unchanged.
                rejectUnclosable(r);
            }
        } catch (java.lang.Throwable e) {
            // rethrowUnchecked always throws, so its return value is never produced. Writing throw
            // here lets the compiler see that this branch ends.
            throw rethrowUnchecked(e);
        }
    }

    public static void shutdownAndAwait(ExecutorService e) {
        // The common pool is never shut down
        if (e == ForkJoinPool.commonPool()) {
            // The common pool ignores shutdown and never terminates, so the wait loop below would
            // never end for it.
            return;
        }
        // An executor that has already terminated needs neither a shutdown nor a wait.
        if (e.isTerminated()) {
            return;
        }
        // shutdown stops new tasks from being accepted but lets queued and running ones finish.
        e.shutdown();
        boolean interrupted = false;
        boolean terminated = false;
        while (!terminated) {
            try {
                // awaitTermination returns false when the one-day wait runs out, so the loop keeps
                // waiting until the executor has really terminated; there is no overall time
                // limit.
                terminated = e.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException interruptedException) {
                if (!interrupted) {
                    // The first interrupt escalates to shutdownNow, which interrupts running
                    // tasks. Later interrupts only continue the wait.
                    e.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            // The loop swallowed the interrupt, so the thread's interrupt flag is set again for
            // callers to see.
            Thread.currentThread().interrupt();
        }
    }

    public static void rejectUnclosable(Object r) {
        // This throws without a message; closeResource reaches it for every type it has no branch
        // for.
        throw new IllegalArgumentException();
    }

    /**
     * The cast to T is erased at run time, so the original Throwable leaves unchanged, checked or
     * not, while the compiler treats T as unchecked at the call site. The RuntimeException return
     * type lets callers write throw rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
