/*
 * Process-wide logging front end that sends each call to a list of appenders, at most one per
 * concrete class. Level methods turn carriage returns and line feeds in the message into spaces.
 * They then call the matching method on every registered appender while holding the list's
 * monitor, so adding, removing and logging are serialized against each other. Appenders are opened
 * when added and closed when removed. Static factories build Completer callbacks that log failed
 * asynchronous results at error level, optionally filtered by a supplier or followed by a
 * consumer.
 */
package de.belmeza.yellowfleetapp.logger;

import android.util.Log;

import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

public class Logger
{
    private static Logger _instance = null;

    private final Vector<Appender> mAppenderList = new Vector<>();

    /**
     * Lazily creates the single instance; the synchronized static method stops two first callers
     * from each building one.
     */
    public static synchronized Logger get() {
        if (_instance == null)
            _instance = new Logger();

        return _instance;
    }

    /**
     * True once at least one appender is registered; the log... helpers use it to skip the string
     * work when no appender would receive anything.
     */
    public boolean isEnabled() {
        synchronized (mAppenderList) {
            return !mAppenderList.isEmpty();
        }
    }

    /**
     * An appender whose exact class is already registered is ignored without notice, so a second
     * FileAppender never gets in. open() runs before insertion; if it throws, the error goes to
     * Android's Log and the appender is not added.
     */
    public void addAppender(Appender appender) {
        synchronized (mAppenderList) {
            for (Appender curAppender : mAppenderList)
                if (curAppender.getClass().equals(appender.getClass()))
                    return;

            try {
                appender.open();
                mAppenderList.add(appender);
            } catch (Exception ex) {
                Log.e("Logger", "Unable to add new appender.", ex);
            }
        }
    }

    public void removeAppender(Class<?> appender) {
        synchronized (mAppenderList) {
            for (Iterator<Appender> it = mAppenderList.iterator(); it.hasNext(); ) {
                Appender curAppender = it.next();
                // Compares class names through toString, so passing FileAppender.class matches
                // instances of exactly that class but not of a subclass. Each match is closed,
                // with close errors ignored, and removed through the iterator so the loop stays
                // valid.
                if (curAppender.getClass().toString().equals(appender.toString())) {

                    try {
                        curAppender.close();
                    } catch (Exception ignore) {
                    }
                    it.remove();
                }

            }
        }
    }

    /**
     * Closes each appender, ignoring failures, and then empties the list. For FileAppender, close
     * queues an exit command and joins the worker, so messages queued earlier are processed first.
     */
    public void removeAllAppender() {
        synchronized (mAppenderList) {
            for (Appender curAppender : mAppenderList) {
                try {
                    curAppender.close();
                } catch (Exception ignore) {
                }
            }

            mAppenderList.clear();
        }
    }

    /**
     * Pushes the threshold to the appenders registered now; an appender added later keeps its own
     * level until this is called again.
     */
    public void setLogLevelAll(int level) {
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.setLogLevel(level);
        }
    }

    public void v(String tag, String msg)
    {
        // Flattening line breaks keeps each entry on a single line of output. A null message
        // throws NullPointerException here, before any appender is reached.
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        // The monitor is held while each appender runs, so a slow appender delays logging from
        // every other thread; FileAppender only enqueues.
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.v(tag, msg, null);
        }
    }

    public void v(String tag, String msg, Throwable error)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.v(tag, msg, error);
        }
    }

    public void d(String tag, String msg)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.d(tag, msg, null);
        }
    }

    public void d(String tag, String msg, Throwable error)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.d(tag, msg, error);
        }
    }

    public void i(String tag, String msg)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.i(tag, msg, null);
        }
    }

    public void i(String tag, String msg, Throwable error)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.i(tag, msg, error);
        }
    }

    public void w(String tag, String msg)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.w(tag, msg, null);
        }
    }

    public void w(String tag, String msg, Throwable error)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.w(tag, msg, error);
        }
    }

    public void e(String tag, String msg)
    {
        // Only the error-level methods accept a null message, which is passed on to the appenders
        // unchanged.
        if (msg != null) {
            msg = msg.replace('\r', ' ');
            msg = msg.replace('\n', ' ');
        }
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.e(tag, msg, null);
        }
    }

    public void e(String tag, String msg, Throwable error)
    {
        if (msg != null) {
            msg = msg.replace('\r', ' ');
            msg = msg.replace('\n', ' ');
        }
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.e(tag, msg, error);
        }
    }

    public void a(String tag, String msg)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.a(tag, msg, null);
        }
    }

    public void a(String tag, String msg, Throwable error)
    {
        msg = msg.replace('\r', ' ');
        msg = msg.replace('\n', ' ');
        synchronized (mAppenderList)
        {
            for (Appender curAppender : mAppenderList)
                curAppender.a(tag, msg, error);
        }
    }

    /**
     * The log... calls write only while an appender is active, like "if (isEnabled()) d(...)".
     */
    public void logDebug(String tag, String msg)
    {
        if (isEnabled()) d(tag, msg);
    }

    public void logError(String tag, String msg)
    {
        if (isEnabled()) e(tag, msg);
    }

    public void logError(String tag, String msg, Throwable error)
    {
        if (isEnabled()) e(tag, msg, error);
    }

    public void logAssert(String tag, String msg, Throwable error)
    {
        if (isEnabled()) a(tag, msg, error);
    }

    /**
     * Asks each registered FileAppender to copy its log files into a cache folder and merges the
     * returned files into one set. Other appender types are skipped. The call blocks while each
     * copy is made, because FileAppender waits on a future that its worker completes.
     */
    public Set<File> saveLogfilesTemporary() {
        Set<File> temporary = new HashSet<>();
        synchronized (mAppenderList) {
            for (Appender curAppender : mAppenderList) {
                if (curAppender instanceof FileAppender) {
                    Set<File> current = curAppender.saveTemporary();
                    // A null result is skipped, so that appender adds nothing to the set.
                    if (current != null)
                        temporary.addAll(current);
                }
            }
        }

        return temporary;
    }

    /**
     * With no handler, every failure is logged; the Boolean type argument has no effect because
     * the handler is null.
     */
    public static <T> Completer<T> onFailedResult(String tag, String message) {
        return new FleetFailedResult<T, Boolean>(tag, message, null);
    }

    /**
     * The failure is logged first and then handed to the consumer.
     */
    public static <T> Completer<T> onFailedResult(String tag, String message, Consumer<Throwable> onException) {
        return new FleetFailedResult<T, Consumer<Throwable>>(tag, message, onException);
    }

    /**
     * The supplier decides for each failure whether it is logged: true logs it, false suppresses
     * it.
     */
    public static <T> Completer<T> onFailedResultFiltered(String tag, String message, Supplier<Throwable, Boolean> onException) {
        return new FleetFailedResult<T, Supplier<Throwable, Boolean>>(tag, message, onException);
    }

    /**
     * Null or empty input gives ""; longer text is cut to its first 80 characters, so a
     * 100-character string returns characters 0 to 79.
     */
    public static String cut(String content) {
        if ((content == null) || content.isEmpty())
            return "";

        return ((content.length() < 80) ? content : content.substring(0, 80));
    }

    private static class BasicFailedResult<CON> {
        private final String mTag;
        private final String mMsg;
        private final CON mOnException;

        protected BasicFailedResult(String tag, String message, CON onException) {
            mTag = tag;
            mMsg = message;
            mOnException = onException;
        }

        /**
         * Does nothing on success, when ex is null. An ExecutionException is unwrapped one level,
         * so the cause is what gets logged and passed on. A Supplier handler logs only when it
         * returns true. A Consumer handler logs and then consumes. No handler always logs. A
         * handler of any other type logs nothing.
         */
        protected void completeInternal(Throwable ex) throws Throwable
        {
            if (ex != null) {
                if (ex instanceof ExecutionException)
                    ex = ex.getCause();

                if (mOnException != null) {
                    if (mOnException instanceof Supplier) {
                        // The cast unboxes the supplier's Boolean; a null return would throw
                        // NullPointerException out of complete.
                        if ((boolean)((Supplier<Throwable, Boolean>)mOnException).supply(ex))
                            Logger.get().e(mTag, mMsg, ex);
                    } else if (mOnException instanceof Consumer) {
                        Logger.get().e(mTag, mMsg, ex);
                        ((Consumer<Throwable>)mOnException).consume(ex);
                    }
                } else
                    Logger.get().e(mTag, mMsg, ex);
            }
        }
    }

    /**
     * Adapts the failure handling to Completer: the result value is ignored and only the throwable
     * is acted on.
     */
    private static class FleetFailedResult<T, CON> extends BasicFailedResult<CON> implements Completer<T> {
        private FleetFailedResult(String tag, String message, CON onException) {
            super(tag, message, onException);
        }

        @Override
        public void complete(T result, Throwable ex) throws Throwable {
            super.completeInternal(ex);
        }
    }
}
