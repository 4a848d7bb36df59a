/*
 * Groups the upload failure types, each a Throwable carrying a suggested retry delay: File and
 * Fatal carry 0, Package a delay given by the caller, and wrapIOFail turns any failure of a
 * producer into File.
 */
package de.belmeza.yellowfleetapp.upload;

import de.belmeza.yellowfleetapp.async.ChainableFuture;

public class UploadException {
    public static class Base extends Throwable {
        private final long mPossibleDelay;

        /**
         * Private, so only the nested subclasses can create a Base.
         */
        private Base(final Throwable cause, final long delay) {
            super(cause);
            mPossibleDelay = delay;
        }

        public long possibleDelay() { return mPossibleDelay; }
    }

    public static class File extends Base {
        public File(Throwable t) {
            super(t, 0);
        }
    }

    public static class Package extends Base {
        public Package(Throwable t, final long delay) {
            super(t, delay);
        }
    }

    public static class Fatal extends Base {
        public Fatal(Throwable t) {
            super(t, 0);
        }
    }

    /**
     * Any Throwable from make, runtime exceptions and errors included, is rethrown as File with
     * the original as its cause.
     */
    public static <T> T wrapIOFail(final ChainableFuture.Producer<T> factory) throws File {
        try {
            return factory.make();
        }
        catch(Throwable thr) {
            throw new File(thr);
        }
    }
}
