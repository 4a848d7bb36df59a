package de.belmeza.yellowfleetapp.async;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handler to save class instances in a map to move the element over the Bundle as a key.
 */
public class Cupboard {

    /**
     * Keys start at 1 because the counter is incremented before use, so 0 never maps to an object
     * and marks a consumed token.
     */
    private final Map<Long, Object> mCupboard = Collections.synchronizedMap(new HashMap<>());
    private final AtomicLong mToken = new AtomicLong(0);

    private static Cupboard gInstance = null;

    // Interface to restore a saved object

    public interface Token<T> extends Serializable {
        /**
         * One-shot: this removes the object from the cupboard and zeroes the token, so a second
         * call throws IllegalArgumentException.
         */
        T get();

        // map a bundle store worker
        void write(@NonNull Parcel parcel);

        /**
         * Returns null instead of throwing when the token is already consumed or its entry is
         * gone.
         */
        @Nullable
        default T getSafe() {
            try {
                return get();
            } catch (Throwable tr) {
                return null;
            }
        }
    }

    // region Bundle and Parcel map workers

    public static <T> Token<T> from(@NonNull String key, @NonNull Bundle bundle) {
        // Bundle is checked for null despite the annotation. A missing Bundle or key throws
        // NotFoundException.
        if (bundle != null && bundle.containsKey(key)) {
            // API 33 and later use the typed getSerializable overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return bundle.getSerializable(key, Token.class);
            }
            return (Token<T>) bundle.getSerializable(key);
        }
        throw new Resources.NotFoundException("Missing Bundle or data for " + key);
    }

    public static <T> Token<T> fromSafe(@NonNull String key, @NonNull Bundle bundle) {
        try {
            return from(key, bundle);
        } catch(Throwable ignored) {
            return null;
        }
    }

    /**
     * Must read the long written by Token.write. The new token then owns the entry.
     */
    public static <T> Token<T> fromParcel(Parcel parcel) {
        return new TokenImp<>(parcel.readLong());
    }

    public static <T> void to(@NonNull String key, @NonNull Bundle bundle, @NonNull Token<T> cupboardToken) {
        bundle.putSerializable(key, cupboardToken);
    }

    // endregion

    public static synchronized Cupboard instance() {
        if (gInstance == null) {
            gInstance = new Cupboard();
        }
        return gInstance;
    }

    private Cupboard() {
        // Intentionally empty, use static instance()
    }

    /**
     * A null object is stored, but its token's get throws, since null reads as a missing entry.
     */
    public <T> Token<T> put(@Nullable T object) {
        long key = mToken.incrementAndGet();
        mCupboard.put(key, object);
        return new TokenImp<>(key);
    }

    // Makes no sense to make this public!
    @Nullable
    private <T> T get(long key) {
        T storedObject = (T) mCupboard.remove(key);
        if (storedObject == null) {
            throw new IllegalArgumentException("The key " + key + " is not associated with a valid content.");
        }
        return storedObject;
    }

    // region token implementation

    private static class TokenImp<T> implements Token<T> {
        private final AtomicLong mToken;
        private transient volatile boolean mSerialized;

        private TokenImp(long token) {
            super();
            mToken = new AtomicLong(token);
        }

        /**
         * Removes an entry whose token is collected without ever being read, written or
         * serialized, so the map does not keep it.
         */
        @Override
        protected void finalize() {
            long token = mToken.get();
            // Check if token was not obtained from the cupboard.
            if (token != 0 && !mSerialized) {
                getSafe();
            }
        }

        @Override
        public T get() {
            long token = mToken.getAndSet(0);
            return Cupboard.instance().get(token);
        }

        @Override
        public void write(@NonNull Parcel parcel) {
            // Writing hands ownership to the parcel. This token is zeroed so its finalizer leaves
            // the entry for the reader.
            long token = mToken.getAndSet(0);
            parcel.writeLong(token);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // The key lives on in the stream, so finalize here no longer removes the entry.
            out.defaultWriteObject();
            mSerialized = true;
        }
    }

    // endregion
}
