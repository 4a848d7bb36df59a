package de.belmeza.app.libyfapl;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Cupboard implements a simple method to exchange objects.
 * It is possible to store parameters in a bundle without having to serialize the objects.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class Cupboard {

    // =============================================================================================
    // Static token definition

    @SuppressWarnings("unchecked")
    public static <T> Token<T> from(String pKey, Bundle pBundle) {
        // Only a present key is read. A missing bundle or key throws NotFoundException rather than
        // returning null.
        if (pBundle != null && pBundle.containsKey(pKey)) {
            // From API 33 the class-checked overload is used. Older releases fall back to the
            // untyped call with an unchecked cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                return pBundle.getSerializable(pKey, Token.class);
            else //noinspection deprecation
                return (Token<T>) pBundle.getSerializable(pKey);
        }
        throw new Resources.NotFoundException("Missing Bundle or data for " + pKey);
    }

    // Any failure, including a missing bundle or key, yields null.
    public static <T> Token<T> fromSafe(String pKey, Bundle pBundle) {
        try {
            return from(pKey, pBundle);
        } catch (Throwable ignore) {
            return null;
        }
    }

    // Reads the next long from the parcel as the key written by write().
    public static <T> Token<T> fromParcel(Parcel pParcel) {
        return new TokenImp<>(pParcel.readLong());
    }

    @SuppressWarnings("unused")
    public static <T> void to(String pKey, Bundle pBundle, Token<T> pToken) {
        // The token itself is stored in the bundle. It carries only the key, not the stored
        // object.
        pBundle.putSerializable(pKey, pToken);
    }

    // =============================================================================================
    // Cupboard realization

    private static Cupboard gInstance = null;
    private final AtomicLong mToken;
    private final Map<Long, Object> mCupboard;

    public static synchronized Cupboard instance() {
        var lInstance = gInstance;
        if (lInstance == null)
            lInstance = gInstance = new Cupboard();
        return lInstance;
    }

    private Cupboard() {
        mToken = new AtomicLong(new SecureRandom().nextLong());
        mCupboard = Collections.synchronizedMap(new HashMap<>());
    }

    // Keys start at a random value for each process and skip 0, so 0 never names stored content
    // and marks a token as redeemed.
    public <T> Token<T> put(T pData) {
        var key = mToken.incrementAndGet();
        if (key == 0)
            key = mToken.incrementAndGet();
        mCupboard.put(key, pData);
        return new TokenImp<>(key);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(long pKey) {
        // Content is removed when read, so each object can be fetched only once. A second fetch,
        // or a stored null, throws.
        var lReturn = mCupboard.remove(pKey);
        if (lReturn != null)
            return (T) lReturn;
        throw new IllegalArgumentException("The key " + pKey + " is not associated with a valid content.");
    }

    // =============================================================================================
    // Cupboard Token implementation

    private static class TokenImp<T> implements Token<T> {

        private final AtomicLong mToken;
        private transient volatile boolean mSerialized;

        private TokenImp(long pToken) {
            mToken = new AtomicLong(pToken);
        }

        @Override
        protected void finalize() {
            // release the stored content of a token that was never redeemed nor serialized
            if (mToken.get() != 0 && !mSerialized)
                getSafe();
        }

        @Override
        public T get() {
            // Clearing to 0 makes the token single-use, because a later get() asks for key 0,
            // which never exists.
            return Cupboard.instance().get(mToken.getAndSet(0));
        }

        @Override
        public void write(Parcel pParcel) {
            // The key moves into the parcel and this token is cleared. Only the token rebuilt by
            // fromParcel can redeem the content, and finalize here no longer releases it.
            pParcel.writeLong(mToken.getAndSet(0));
        }

        private void writeObject(ObjectOutputStream pOut) throws IOException {
            // The key also lives on in the stream, so finalize here no longer releases the
            // content; this token stays usable, as callers keep it after saving it to a bundle.
            pOut.defaultWriteObject();
            mSerialized = true;
        }
    }

    // =============================================================================================
    // Token interface definition

    /**
     * The marker to indicate the association in Cupboard
     */
    public interface Token<T> extends Serializable {

        T get();

        default T getSafe() {
            try {
                return get();
            } catch (Throwable thr) {
                return null;
            }
        }

        void write(Parcel pParcel);
    }
}
