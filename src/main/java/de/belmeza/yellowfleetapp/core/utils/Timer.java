/*
 * Runs a callback once or repeatedly after a delay by posting one Runnable to a Handler, the main
 * looper's by default. stop removes the pending post and clears the repeat flag, and a repeating
 * run reposts itself after each callback.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Timer, welche alle Aufgaben über denselben Handler abwickelt.
 */
@Deprecated
public class Timer {

    public interface Callback {
        void onTimeout();
    }

    /**
     * start ignores delays below this, including the 0 left by stop(true).
     */
    private static final long MIN_DELAY = 100;

    private long mDelay;
    private long mLastEvent;
    private long mNextEvent;

    private boolean mRunning;
    private boolean mRepeating;

    private Handler  mHandler;
    private Callback mListener;

    public Timer(final Handler handler, final Callback listener, final long delay) {
        mHandler   = handler;
        mListener  = listener;
        mDelay     = delay;

        mLastEvent = 0;
        mNextEvent = 0;

        mRunning     = false;
        mRepeating   = false;
    }

    public Timer(final Callback listener, final long delay) {
        this(new Handler(Looper.getMainLooper()), listener, delay);
    }

    public void start(final long delay) {
        mDelay = delay;
        start();
    }

    public void start() {
        // Ignored while running, so the pending delay is not reset. mRunning takes the result of
        // postDelayed.
        if(mHandler != null && !mRunning && mDelay >= MIN_DELAY) {
            mLastEvent = System.currentTimeMillis();
            mNextEvent = mLastEvent + mDelay;
            mRunning   = mHandler.postDelayed(mRunnable, mDelay);
        }
    }

    public void startRepeating(final long delay) {
        mDelay = delay;
        startRepeating();
    }

    public void startRepeating() {
        mRepeating = true;
        start();
    }

    public void stop(final boolean resetDelay) {
        if(resetDelay)
            mDelay = 0; // Setzt die Verzögerung des Timers auf null.

        stop();
    }

    public void stop() {
        if(mHandler != null) {
            mRunning   = false;
            mRepeating = false;
            mNextEvent = 0;
            mHandler.removeCallbacks(mRunnable);
        }
    }

    public void restart() {
        // Read before stop, which clears mRepeating.
        boolean isRepeating = mRepeating;

        stop();

        if(isRepeating)
            startRepeating();
        else
            start();
    }

    public boolean isActive() {
        return mRunning;
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // A one-shot callback already sees isActive as false and may call start again. Calling
            // stop inside a repeating callback clears mRepeating and prevents the repost.
            mRunning = mRepeating;
            if(mListener != null)
                mListener.onTimeout();

            if(mRepeating) { // Wenn wiederholen angesetzt, nun neu starten
                // Cleared so that the running guard in start lets the repost through.
                mRunning = false;
                start();
            }
        }
    };
}
