// Stand-in for com.obsatro.navapp.NavAppError of the TomTom NavApp client SDK (not served by any
// registry). Only what NavigatorTomTom calls.
package com.obsatro.navapp;

import android.util.Log;

/** An error reported by the NavApp client, with its message and the stack trace of its cause. */
public class NavAppError {
    private final String mMessage;
    private final Throwable mCause;

    public NavAppError(String message, Throwable cause) {
        mMessage = message;
        mCause = cause;
    }

    public String getErrorMessage() {
        return mMessage;
    }

    public String getStackTraceString() {
        return Log.getStackTraceString(mCause);
    }
}
