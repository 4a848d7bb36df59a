/*
 * Turns logging on or off by message and sets the log level. values[5] gives the enable flag and
 * values[6] gives an Android log level. setLogging adjusts the Logger appenders, saves the choice
 * through ConfigurationManager.Logging and replies with PNA 843. onPnaError replies with status 1,
 * the current enabled state and the exception message, and returns true.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.util.Log;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.FileAppender;
import de.belmeza.yellowfleetapp.logger.LogCatAppender;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_843_SetLogging extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {

    private static final String TAG = "PNA_843_SetLogging";

    @Override
    public Void onEventProcessing(final Graph.Completer<?> completer, final String event, final Object argument) throws Throwable {

        Logger.get().d(TAG, "onEventProcessing()");

        final String[] values = Helper.getValues(argument);

        // 8 values are expected; the flag is at index 5 and the level at index 6.
        Helper.testValueCount(TAG, 843, values, 8);

        // An empty level gets its own message here, before parseInt would throw a less specific
        // NumberFormatException.
        if (values[6].isEmpty()) throw new Exception("LogLevel not specified.");

        // Only the exact string "1" enables logging; "0", "true" or anything else disables it.
        boolean bEnable = values[5].equals("1");

        int iLogLevel = Integer.parseInt(values[6]);

        setLogging(bEnable, iLogLevel);

        return null;
    }

    @Override
    public boolean onPnaError(final int event, final Throwable throwable) throws Throwable {

        Logger.get().a(TAG, "processPna_SetLogging()", throwable);

        PNAProcessor.number(843)
                .addValues( 1, Logger.get().isEnabled() ? 1: 0, throwable.getMessage() )
                .handle();

        return true;
    }

    /**
     * Accepts only the android.util.Log priority constants; any other number, for example 0 or 8,
     * throws before any appender or stored setting changes.
     */
    private static void setLogging(final boolean enable, final int logLevel) throws Exception {

        switch (logLevel) {

            case Log.ASSERT:
            case Log.DEBUG:
            case Log.ERROR:
            case Log.INFO:
            case Log.VERBOSE:
            case Log.WARN: {

                // Enabling adds a LogCat appender and a file appender, then applies the level to
                // all of them. Disabling removes every appender and leaves the level unchanged.
                if (enable) {
                    Logger.get().addAppender(new LogCatAppender("YFA"));
                    Logger.get().addAppender(new FileAppender());

                    Logger.get().setLogLevelAll(logLevel);
                } else
                    Logger.get().removeAllAppender();

                // The level is saved even when logging is disabled, together with the enable flag.
                ConfigurationManager.Logging logCfg = new ConfigurationManager.Logging();
                logCfg.Enable = enable;
                logCfg.Level  = logLevel;
                ConfigurationManager.Logging.setLogging(logCfg);

                // The reply has status 0, the enabled flag as 1 or 0, and the level, which is sent
                // as 0 whenever isEnabled reports false.
                PNAProcessor.number(843)
                        .addValues( 0, Logger.get().isEnabled() ? 1 : 0, !Logger.get().isEnabled() ? 0 : logLevel)
                        .handle();
                break;
            }
            default: throw new Exception("LogLevel " + logLevel + " not valid.");
        }
    }
}
