/*
 * Adapts the library's IExLogger callbacks to the app, passing log lines to the Logger singleton
 * and fatal errors to YFErrorHandler.
 */
package de.belmeza.yellowfleetapp.logger.impl;

import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

public class LoggerHost implements IExLogger
{
    @Override
    public void log(final String tag, final LogLevel level, final String message)
    {
        // Each level that has a case goes to the Logger method named in that case; any other level
        // is dropped silently, since the switch has no default.
        switch (level)
        {
            case VERBOSE:
                Logger.get().d(tag, message);
                break;
            case DEBUG:
                Logger.get().w(tag, message);
                break;
            case INFO:
                Logger.get().i(tag, message);
                break;
            case ERROR:
                Logger.get().e(tag, message);
                break;
        }
    }

    @Override
    public void notifyFatalError(final Throwable ex, int reason)
    {
        YFErrorHandler.handleError(ex, reason);
    }
}
