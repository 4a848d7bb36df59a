/*
 * Forwards each log call straight to Android's Log at the matching priority, with an optional
 * application label in front of every message; the prefix is its only state.
 */
package de.belmeza.yellowfleetapp.logger;

import android.util.Log;

import java.io.File;
import java.util.Set;

public class LogCatAppender implements Appender {
    private final String mAppPrefix;

    public LogCatAppender(String AppPrefix) {
        // A non-empty prefix gets ": " appended, so "YF" turns "text" into "YF: text"; an empty
        // prefix adds nothing. A null argument throws NullPointerException here.
        mAppPrefix = (!AppPrefix.equals("") ? (AppPrefix + ": ") : "");
    }

    @Override
    public void v(String tag, String msg, Throwable error) {
        Log.v(tag, mAppPrefix + msg, error);
    }

    @Override
    public void d(String tag, String msg, Throwable error) {
        Log.d(tag, mAppPrefix + msg, error);
    }

    @Override
    public void i(String tag, String msg, Throwable error) {
        Log.i(tag, mAppPrefix + msg, error);
    }

    @Override
    public void w(String tag, String msg, Throwable error) {
        Log.w(tag, mAppPrefix + msg, error);
    }

    @Override
    public void e(String tag, String msg, Throwable error) {
        Log.e(tag, mAppPrefix + msg, error);
    }

    @Override
    public void a(String tag, String msg, Throwable error) {
        Log.wtf(tag, mAppPrefix + msg, error);
    }

    @Override
    public Set<File> saveTemporary() {
        // Returns null rather than an empty set; Logger.saveLogfilesTemporary asks only
        // FileAppender instances and skips null results anyway.
        return null;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /**
     * The level is ignored, so every call reaches Log whatever threshold Logger pushes.
     */
    @Override
    public void setLogLevel(int level) {
    }
}
