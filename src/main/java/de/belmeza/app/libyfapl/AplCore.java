/*
 * Holds a process-wide host logger and a context supplier so library classes can log and reach the
 * application context without their own references. init stores both into atomic references of the
 * lazily created singleton, and logOut and ctx read them. init must therefore come first: before
 * it, logOut throws NullPointerException on the empty logger and ctx throws it from
 * requireNonNull.
 */
package de.belmeza.app.libyfapl;

import android.content.Context;

import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.fun.Producer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class AplCore {

    private static AplCore gInstance = null;
    private final AtomicReference<IExLogger> mHostLogger;
    private final AtomicReference<Producer<Context>> mFetchContext;

    public static void init(IExLogger pLoggerInstance, Producer<Context> pFetchContext) {
        instance().internalInit(pLoggerInstance, pFetchContext);
    }

    public static AplCore instance() {
        var rInstance = gInstance;
        if(rInstance == null)
            rInstance = gInstance = new AplCore();
        return rInstance;
    }

    private AplCore() {
        mHostLogger = new AtomicReference<>(null);
        mFetchContext = new AtomicReference<>(null);
    }

    private void internalInit(IExLogger pLoggerInstance, Producer<Context> pFetchContext) {
        mHostLogger.set(pLoggerInstance);
        mFetchContext.set(pFetchContext);
    }

    public void logOut(String pTag, IExLogger.LogLevel pLevel, String pMessage, Throwable pThr) {
        if(pThr != null)
            pMessage += " ["+pThr+"]";
        mHostLogger.get().log(pTag, pLevel, pMessage);
    }

    public Context ctx() throws Throwable {
        // The supplier runs on every call, and its result is narrowed to the application context.
        return Objects.requireNonNull(mFetchContext.get()).make().getApplicationContext();
    }

}
