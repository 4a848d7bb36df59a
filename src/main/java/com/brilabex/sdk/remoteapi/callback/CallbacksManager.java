package com.brilabex.sdk.remoteapi.callback;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

/**
 * Class manages callbacks.
 * Subscribing callback stores and map it by callback id to SparseArray, in case that callback for same id was missed and is already happen,
 * will not be delivered until it is get again. In case when callback will be sent and there are no {@link SdkCallbackBase} registered yet, will be keep saved in SparseArray which works as message queue.
 */
public class CallbacksManager
{
    /**
     * Registered listeners by callback id, held weakly so that a registration alone does not keep
     * a listener alive.
     */
    private SparseArray<WeakReference<SdkCallbackBase>> mListeners;
    /**
     * Payloads that arrived before any listener for their id. There is at most one per id, and a
     * later payload replaces the earlier one.
     */
    private SparseArray<String> mCallbacks;
    private Object mDataLock = new Object();
    private static CallbacksManager sInstance = null;

    private CallbacksManager()
    {
        mListeners = new SparseArray<>();
        mCallbacks = new SparseArray<>();
    }

    public static CallbacksManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CallbacksManager();
        }

        return sInstance;
    }

    /**
     * If a payload is already pending, it is delivered at once and forgotten, and l is not
     * registered. Otherwise l is registered, replacing any earlier listener for the same id.
     * Either way, delivery is one-shot.
     */
    public void add(int callbackId, SdkCallbackBase l)
    {
        synchronized (mDataLock)
        {
            String data = mCallbacks.get(callbackId);
            if (data != null)
            {
                l.triggerCallback(data);
                mCallbacks.remove(callbackId);
            }
            else
            {
                WeakReference<SdkCallbackBase> referCallbackBase = new WeakReference<>(l);
                mListeners.put(callbackId, referCallbackBase);
            }
        }
    }

    public synchronized void processCallback(String onCallback)
    {
        // Splits at the last '?', so the payload may itself contain '?': "a?b?7" gives id 7 and
        // payload "a?b". Input with no '?', a non-numeric suffix or a negative id is dropped.
        int indexCallback = onCallback.lastIndexOf("?");
        if (indexCallback != -1)
        {
            int callbackInt = -1;
            try
            {
                callbackInt = Integer.parseInt(onCallback.substring(indexCallback + 1));
            }
            catch (Exception ex)
            {
                return;
            }

            if (callbackInt >= 0)
            {
                synchronized (mDataLock)
                {
                    String data = onCallback.substring(0, indexCallback);
                    WeakReference<SdkCallbackBase> referCallbackBase = mListeners.get(callbackInt);
                    if (referCallbackBase != null)
                    {
                        SdkCallbackBase l = referCallbackBase.get();
                        // If the listener has been collected, the payload is dropped and its entry
                        // stays in place.
                        if (l != null)
                        {
                            l.triggerCallback(data);
                            mListeners.remove(callbackInt);
                        }
                    }
                    else
                    {
                        mCallbacks.put(callbackInt, data);
                    }
                }
            }
        }
    }
}
