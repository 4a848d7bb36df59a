/*
 * Keeps the device's driver in step with driver assignments pushed as PNA 83 messages. register
 * creates one worker and adds it to both SynchronisationManager and MessageRegistrar, so the same
 * instance serves database resets and incoming messages. processMsg checks the fields, builds a
 * Driver.Storage and hands it to processDriver. processDriver assigns the driver as REMOTE,
 * answers with PNA 83 and shows a notification, but ignores an empty key while no driver is set.
 * Any failure in these steps is answered with a PNA 83 that carries the exception message.
 */
package de.belmeza.yellowfleetapp.core.driver;

import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationWorker;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

@SuppressWarnings("WeakerAccess")
public class DriversSyncWorker extends SynchronisationWorker
{
    private static final String TAG = "DriverAuthenticationCore-SyncWorker";
    public static final String IDENTIFIER = "driver";

    private DriversSyncWorker()
    {
        // Message id 83 is the one processMsg expects; the other arguments go to
        // SynchronisationWorker as shown.
        super(
            0,
            IDENTIFIER,
            0L,
            0,
            null, new int[]{83},
            new String[]{"version"});
    }

    @SuppressWarnings("unused")
    public static void register()
    {
        // Create a new syncWorker ...
        final DriversSyncWorker w = new DriversSyncWorker();

        // Register in synchronisation manager ...
        SynchronisationManager.register(w);

        // Register as message handler ...
        MessageRegistrar.get().register(w);
    }

    /**
     * register keeps no reference to the worker, so this method has nothing to remove.
     */
    @SuppressWarnings("unused")
    public static void unregister()
    {
        // Nothing to unregister.
    }

    @Override
    protected boolean resetHistory()
    {
        return true;
    }

    @Override
    protected SQLiteDatabase getDatabase()
    {
        return DatabaseHelper.getInstance(this.getContext()).getReadableDatabase();
    }

    @Override
    protected boolean resetDatabase()
    {
        Logger.get().d(TAG, "deleteDatabase()");

        // Removes every row of the drivers table; a failure is logged and returned as false
        // instead of being thrown to the synchronisation manager.
        try
        {
            // Delete all...
            this.getDatabase().delete("drivers", null, null);

            // Done...
            return true;
        }
        catch (Exception ex)
        {
            Logger.get().e(TAG, "deleteDatabase()", ex);
            return false;
        }
    }

    @Override
    protected void postSynch(String payload)
    {
        // Nothing to do after a synchronisation.
    }

    @Override
    protected void processMsg(final int id, final String[] values)
    {
        // values needs at least 8 fields: index 5 is the driver key (at most 50 characters) and
        // index 6 the escaped name (at most 100 characters, checked before unescaping).
        try
        {
            // Has the right format?
            if (values.length < 8)
                throw new IllegalArgumentException("Incorrect length of PNA 83 message.");

            // Check driver key ...
            if (values[5].length() > 50)
                throw new IllegalArgumentException("Incorrect length of driver key.");

            // Check driver name ...
            if (values[6].length() > 100)
                throw new IllegalArgumentException("Incorrect length of driver name.");

            // Build data object ...
            final Driver.Storage driver = new Driver.Storage(values[5], CompressibleJSONObject.unescape(values[6], true));

            // Log the received driver ...
            Logger.get().d(TAG, "processMsg(PNA 83): " + driver);

            // Update the driver ...
            this.processDriver(driver);
        }
        catch (Exception ex)
        {
            // Report the failure ...
            Logger.get().a(TAG, "processMsg(PNA 83) failed", ex);

            // Notify the server about the failure ...
            final PNAProcessor  p;
            final ConfigurationManager.Connection connection;

            // The error reply is PNA 83 with 1 and the exception message, against the 0 sent on
            // success; it also covers exceptions thrown inside processDriver.
            p = PNAProcessor.number(83).addValues(1, ex.getMessage());

            connection = ConfigurationManager.Connection.getConnection();

            // Over TCP/IP the processor sends the reply itself; otherwise it goes through
            // PnaOverApi without a driver.
            if (connection.ConnectionType == ConfigurationManager.Connection.Type.TCPIP) p.handle();
            else PnaOverApi.safeSend(false,  null, p.create(), null);
        }
    }

    /**
     * Process the new driver.
     * @param driver New driver.
     */
    private void processDriver(Driver.Storage driver)
    {
        // Empty driver assignment without a current driver ...
        if (Driver.get().noDriver() && driver.Key.isEmpty()) return;

        // 0.) Get the connection ...
        final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();

        // 1.) Do assignment ...
        Driver.get().setDriver(driver, Driver.Controlling.REMOTE);

        // 2.) Feedback current state ...
        final PNAProcessor p = PNAProcessor.number(83).addValues(0);

        // The acknowledgement follows setDriver. On TCP/IP it asks for GPS, and over the API it
        // goes with the new driver and true. An empty key clears the current driver and picks the
        // reset text for the notification below.
        if (connection.ConnectionType == ConfigurationManager.Connection.Type.TCPIP)
             p.requireGps().handle();
        else PnaOverApi.safeSend(true, driver, p.create(), null);

        // Feedback via notification ...
        NotificationManager.showNotification(
                R.string.notification_new_authentication_title,
                YellowFleetApp
                    .getAppContext()
                    .getString(R.string.notification_new_authentication_title),
                driver.Key.isEmpty()
                    ? YellowFleetApp.getAppContext().getString(R.string.notification_new_authentication_reset)
                    : YellowFleetApp.getAppContext().getString(R.string.notification_new_authentication, driver.getDisplay(false)),
                null,
                0,
                null,
                null,
                null,
                null
        );
    }
}
