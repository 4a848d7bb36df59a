/*
 * Handles a driver's logon and logoff on the device. logon first rejects an id that is already the
 * current driver. checkDriver then finds a name in the local database, or failing that through the
 * fleet API's personal-keys request, and returns it as a small result JSON. evaluatePortalResult
 * turns that JSON into an error or into a Driver.Storage, which assignPortalResult writes into the
 * shared Driver singleton. From a typed entry, an unknown id is accepted only after a blocking
 * yes/no dialog, and only if the vehicle does not enforce strict authentication. When the driver
 * key changes, PNA 836 is sent over TCP/IP or the API, and the user gets a toast either way.
 */
package de.belmeza.yellowfleetapp.core.driver;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.api.StatisticManager;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; logon, logoff and assignPortalResult change the process-wide
 * Driver.get() state, so their effects reach every other user of that singleton.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DriverLogin
{
    /** Logged off Driver. */
    static void logoff()
    {
        // The whole logoff runs asynchronously, so the caller returns at once and the toast
        // appears later; the driver is cleared before PNA 836 is created, and on non-TCP/IP
        // connections the message goes through PnaOverApi with no driver attached.
        ChainableFuture
            .runAsync(() ->
            {
                // Clear driver ...
                Driver.get().clearDriver(Driver.Controlling.LOCAL);

                // Send driver update!
                final PNAProcessor p = PNAProcessor.number(836);
                final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();

                if (connection.ConnectionType == ConfigurationManager.Connection.Type.TCPIP) p.handle();
                else PnaOverApi.safeSend(false, null, p.create(), null);

                // Success ...
                AppUtils.toast(R.string.person_driver_logoff_message, true);
            });
    }

    @NonNull
    public static ChainableFuture<ApiRequest> makeAllKeysRequest(@Nullable String imei, @NonNull String persId)
    {
        // The command is counted before the request is built, so every call is reported whether or
        // not the request later succeeds.
        StatisticManager.instance().reportCommand(FleetCommands.Cmd.GET_ALL_PERSONAL_KEYS, persId);

        // The future yields the prepared ApiRequest, a GET on the personal-keys path for persId;
        // sending it is left to ApiProcessor.request, as in checkDriver and determineDriver.
        return ApiUtils
                // Make api v2 request ...
                .makeRequest(b -> b
                        .setUrlPath(FleetCommands.Cmd.GET_ALL_PERSONAL_KEYS, persId)
                        .setMethod(ApiRequest.Method.GET)
                )
                // Alternate imei or not ...
                .alternateImei(imei)
                // Host it ...
                .hostAsync();
    }

    @NonNull
    public static ChainableFuture<ApiRequest> makeAllKeysRequest(@NonNull String persId)
    {
        // Same request with null passed as imei.
        return DriverLogin.makeAllKeysRequest(null, persId);
    }

    /**
     * Transform the response of the authentication to a list of Driver Storage entries.
     *
     * @return List of driver's defined in portal.
     */
    @NonNull
    public static List<Driver.Storage> apiV2ToPersonalKeys(@NonNull JSONObject joResponse) throws JSONException
    {
        // person, its name and its masterkey are required; a missing one throws JSONException,
        // which checkDriver turns into result code -40.
        final JSONObject person = joResponse.getJSONObject("person");
        final List<Driver.Storage> alResult = new ArrayList<>();
        final String name = person.getString("name");
        final String mainMaster = person.getString("masterkey");

        // The master key is always added first, so index 0 is the person's primary entry;
        // checkDriver takes the name from there.
        alResult.add(new Driver.Storage(mainMaster, name));

        // keys is optional; every other key gets the same name and a repeat of the master key is
        // skipped, e.g. masterkey K1 with keys [K2, K1, K3] gives [K1, K2, K3].
        final JSONArray others = person.optJSONArray("keys");
        if (others != null)
            for(int i = 0; i < others.length(); i++)
            {
                final String kv = others.getString(i);
                if (kv.equals(mainMaster)) continue;

                alResult.add(new Driver.Storage(kv, name));
            }

        return alResult;
    }

    @NonNull
    private static ChainableFuture<JSONObject> checkDriver(@NonNull String persId)
    {
        final Context context = YellowFleetApp.getAppContext();

        // Starts with whether the local database may be asked: on an EXTERNAL connection the
        // lookup is skipped, and its empty string forces the API query below.
        return ChainableFuture
            // Check if the connection is not external ...
            .completedFuture(ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL)
            .thenApplyAsync(b ->
            {   // Look into database only if the connection is not external.
                return b
                         ? Driver.getNameFromDB(persId)
                         : "";
            })
            .thenApplyAsync(db ->
            {   // Database doesn't have it?
                // An empty name, whether the database has none or the lookup was skipped, falls
                // back to the cached personal-keys request and waits for it with get().
                if (db.isEmpty())
                     try
                    {   // Query to fleet version 2 ...
                        final List<Driver.Storage> dk = ApiProcessor
                            .request(DriverLogin.makeAllKeysRequest(persId))
                            .enqueueWithCache(context, ApiUtils.CacheDefines.NORMAL.get(ApiUtils.CacheClients.PERSONAL_KEYS))
                            .thenApplyAsync(DriverLogin::apiV2ToPersonalKeys)
                            .get();
                        // Reports the master key's name in the same Message/Result/ResultCode
                        // shape as the database branch.
                        return new JSONObject()
                                .put("Message", dk.get(0).Name)
                                .put("Result", "OK")
                                .put("ResultCode", 0);
                    }
                    catch (Throwable ex)
                    {   // Unknown driver id ...
                        // Every failure on the API path becomes code -40, which
                        // evaluatePortalResult may still accept for NFC or after the dialog.
                        return new JSONObject()
                                .put("Result", "ERROR")
                                .put("ResultCode", -40);
                    }
                else
                     return new JSONObject()
                                .put("Message", db)
                                .put("Result", "OK")
                                .put("ResultCode", 0);
            });
    }

    /**
     * @param persId Driver id.
     * @param overwrite Keeps the order of the portal's list if set.
     * @param keepOrder Returns the cached result immediately instead of waiting for the request.
     */
    public static ChainableFuture<List<Driver.Storage>> determineDriver(@NonNull String persId, boolean overwrite, boolean keepOrder)
    {
        final Context context = YellowFleetApp.getAppContext();

        // Connect and read timeouts are 10 seconds each; keepOrder true selects IMMEDIATELY_RETURN
        // on the cache, false waits for the fresh result.
        return ApiProcessor
                .request(DriverLogin.makeAllKeysRequest(persId))
                .setConnectionTimeout(10, TimeUnit.SECONDS)
                .setReadTimeout(10, TimeUnit.SECONDS)
                .enqueueWithCache(context, ApiUtils.CacheDefines.NORMAL.get(ApiUtils.CacheClients.PERSONAL_KEYS), keepOrder ? ApiProcessor.YfRequest.CacheBypass.IMMEDIATELY_RETURN : ApiProcessor.YfRequest.CacheBypass.WAIT_FOR_RESULT)
                .thenApplyAsync(DriverLogin::apiV2ToPersonalKeys)
                .thenApplyAsync(ds ->
                {   // If there is more than one entry and the first is not the passed id,
                    // the entry with the passed id is moved to the front.
                    if (ds.size() > 1 && !overwrite && !ds.get(0).Key.equals(persId))
                        for(Driver.Storage ds1: ds)
                            if (ds1.Key.equals(persId))
                            {   ds.remove(ds1);
                                // With overwrite false, the entry for persId moves to the front,
                                // e.g. persId K3 in [K1, K2, K3] gives [K3, K1, K2]; with
                                // overwrite true the portal's order, master key first, stays.
                                ds.add(0, ds1);
                                // Leaving the loop right after changing the list keeps the
                                // for-each from going on over a modified ArrayList, which would
                                // throw ConcurrentModificationException.
                                break;
                            }
                    return ds;
                });
    }

    /**
     * The entry of storages (the keys of one person, see determineDriver) whose key is persId, or
     * null if the person has no such key.
     */
    @Nullable
    public static Driver.Storage lookForMe(@NonNull String persId, @NonNull List<Driver.Storage> storages)
    {
        // Entries with a null key are skipped; if a key appears twice, the first match is
        // returned.
        for (Driver.Storage storage : storages)
            if (storage.Key != null && storage.Key.equals(persId))
                return storage;
        return null;
    }

    /**
     * Evaluates the result of the driver check and passes the driver to the given supplier.
     */
    private static Driver.Storage evaluatePortalResult(JSONObject jsonResult, @NonNull String persId, @NonNull Source source, @NonNull ComponentActivity activity, BiSupplier<Driver.Storage, Integer, Driver.Storage> whenSucceed) throws Throwable
    {   String name = "";
        // An empty JSON object skips all checks and is accepted as a logon with no name and code
        // 0.
        int resultCode = 0;

        if (jsonResult.length() > 0)
        {   String result = jsonResult.getString("Result");
            resultCode = jsonResult.getInt("ResultCode");

            // Code -40 read over NFC bypasses the whole error block, so an unknown NFC id is
            // accepted without asking; from EDIT it goes to the dialog.
            if (result.equals("ERROR") && !(resultCode == -40 && source == Source.NFC)) //an unknown id read by nfc is accepted
            {   final Context context = YellowFleetApp.getAppContext();

                // Codes -80 to -50 only raise their message and leave the current driver
                // untouched, unlike -30 to -10, which clear it first.
                if (resultCode == -80) throw new Exception(context.getString(R.string.driver_key_error_message_logon_portal));
                if (resultCode == -70) throw new Exception(context.getString(R.string.driver_key_error_message_logon_box_nfc));
                if (resultCode == -60) throw new Exception(context.getString(R.string.driver_key_error_message_logon_interface));
                if (resultCode == -50) throw new Exception(context.getString(R.string.driver_key_error_message_logon_dallas));
                if (resultCode == -40)
                {
                    // Blocks until the user answers; on yes the code falls through and the id is
                    // logged on without a name.
                    if (!proceedWithUnknownID(persId, activity)) //resultCode -40 = unknown driver
                    {
                        Driver.get().clearDriver(Driver.Controlling.LOCAL);
                        throw new Exception(context.getString(R.string.driver_key_invalid));
                    }
                }
                else
                {
                    if (resultCode == -30)
                    {
                        Driver.get().clearDriver(Driver.Controlling.LOCAL);
                        throw new Exception(context.getString(R.string.driver_key_empty));
                    }
                    if (resultCode == -20)
                    {
                        Driver.get().clearDriver(Driver.Controlling.LOCAL);
                        throw new Exception(context.getString(R.string.driver_key_error_message_device_not_registered));
                    }
                    if (resultCode == -10)
                    {
                        Driver.get().clearDriver(Driver.Controlling.LOCAL);
                        throw new Exception(context.getString(R.string.driver_key_error_message_device_invalid));
                    }

                    // Any other error code uses the response's Error text; if that field is
                    // missing, getString throws JSONException, which also fails the logon.
                    throw new Exception(jsonResult.getString("Error"));
                }
            }

            // A missing or JSON null Message leaves the name empty.
            if (!jsonResult.isNull("Message")) name = jsonResult.getString("Message");
        }

        // resultCode is passed along so that assignPortalResult can tell an accepted unknown id
        // (-40) from a known one.
        return whenSucceed.supply(new Driver.Storage(persId, name), resultCode);
    }

    private static boolean proceedWithUnknownID(String driver, ComponentActivity activity) throws Exception
    {
        // Completed from the callback below and read by get() at the end, which ties this thread
        // to the user's answer.
        ChainableFuture<Boolean> dialogResult = ChainableFuture.incompleteFuture();

        // Strict authentication is on when the property is non-zero; a missing property value
        // makes requireNonNull throw, and that lands in the error path.
        CarProperties
            .acquire(ApiUtils.CacheDefines.NORMAL, CarProperties.Property.STRICT_AUTHENTICATION)
            .thenApplyAsync(props -> Objects.requireNonNull(props.get(CarProperties.Property.STRICT_AUTHENTICATION)).asInt() != 0)
            .whenCompleteUI((Boolean strict, Throwable ex) ->
            {   for (; ex != null && ex.getCause() != null; ex = ex.getCause()) { }
                // After unwrapping to the innermost cause, only a CarProperties.NotAvailableError
                // counts as not strict; any other failure is treated as strict and refuses the
                // unknown id.
                if (ex != null) strict = !(ex instanceof CarProperties.NotAvailableError);

                // The dialog is shown only while the activity is at least STARTED, otherwise the
                // answer is false. Yes completes with true before the dialog closes. The dismiss
                // listener supplies false for No and for the dismissal that ObservationWrapper
                // makes on ON_STOP, so a stopped activity still releases the waiting caller.
                if (strict)
                    dialogResult.complete(false);
                else if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    ObservationWrapper.observeOnce(
                        activity.getLifecycle(), Lifecycle.Event.ON_STOP,
                        new AlertDialog.Builder(activity, R.style.DarkAlertDialogStyle)
                            .setTitle(activity.getTitle())
                            .setMessage(activity.getString(R.string.driver_id_unknown, driver))
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, (d, w) -> dialogResult.complete(true))
                            .setNegativeButton(R.string.no, null)
                            .setOnDismissListener(d -> dialogResult.complete(false))
                            .show(),
                        dialog -> { if (dialog.isShowing()) dialog.dismiss(); });
                else
                    dialogResult.complete(false);
            });

        // logon reaches this from a thenApplyAsync stage, so the wait does not happen on the
        // thread that called logon.
        return dialogResult.get(); //blocks the calling thread until answered
    }

    private static Driver.Storage assignPortalResult(Driver.Storage logon, int resultCode)
    {
        // The key is always set locally, even for an accepted unknown id.
        Driver.get().setDriver(logon.Key, Driver.Controlling.LOCAL);

        // The portal name is applied only if one was given, the id is not an accepted unknown one
        // (-40), and Driver has no name after setDriver.
        if (!logon.Name.isEmpty()
            && resultCode != -40
            && Driver.get().getName().isEmpty())
            Driver.get().setName(logon.Name);

        // The result is read back from Driver, so its name may come from existing state rather
        // than from logon.
        return Driver.get().getDriver();
    }

    /**
     * Performs a driver's logon.
     *
     * @param persId Driver key
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static void logon(@NonNull String persId, @NonNull Source source, @Nullable String logTag, @NonNull ComponentActivity activity)
    {
        // No logon without a driver id ...
        if (persId.isEmpty()) return;

        // Fast calculate current ...
        final Driver.Storage oldDriver = Driver.get().getDriver();

        // The action is opened before any check and closed with makeSuccess in the completion
        // handler, whatever the outcome.
        ActionManager.Completer actionManager = ActionManager
                .instance()
                .begin(ModuleIdentifiers.DRIVER_LOG_IN);

        //If we already match the current id, the logon fails.
        (Driver.get().isDriver(persId)
                ? ChainableFuture.<JSONObject>failedFuture(new DriverAlwaysLoggedIn())
                : DriverLogin.checkDriver(persId))
                .thenApplyAsync(jsonResult -> DriverLogin.evaluatePortalResult(jsonResult, persId, source, activity, DriverLogin::assignPortalResult))
                .whenCompleteAsync((logon, th) -> {
                    // Comparing with the snapshot taken before the check sends PNA 836 only when
                    // the key changed; a failed logon that cleared the driver, such as code -30,
                    // also counts as a change.
                    Driver.Storage currentDriver = Driver.get().getDriver();
                    if (!oldDriver.Key.equals(currentDriver.Key)) {
                        final PNAProcessor p = PNAProcessor.number(836);
                        final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();

                        if (connection.ConnectionType == ConfigurationManager.Connection.Type.TCPIP)
                            p.handle();
                        else
                            PnaOverApi.safeSend(false, currentDriver, p.create(), null);
                    }

                    final Context context = YellowFleetApp.getAppContext();
                    // A non-null logon means success; otherwise the exception's message is
                    // toasted, for example the already-logged-in text, or a generic error string
                    // if it has none.
                    if (logon != null)
                        AppUtils.successToast(context.getString(R.string.driver_key_registered, logon.getDisplay(false)), true);
                    else
                        AppUtils.toast(th.getMessage() == null ? context.getString(R.string.error) : th.getMessage(), true);

                    actionManager.makeSuccess();

                    // Failures are logged only when the caller gave a non-empty tag.
                    if (th != null && logTag != null && !logTag.isEmpty())
                        Logger.get().e(logTag, "Driver login", th);
                });
    }

    // The source only changes how code -40 is handled in evaluatePortalResult.
    public enum Source
    {
        /** NFC Reader was used to login the driver. */
        NFC,
        /** An input view was used to enter the driver id. */
        EDIT,
    }

    // Raised for an id that is already the current driver; its message is the text the user sees
    // in the toast.
    private static class DriverAlwaysLoggedIn extends Exception
    {   private DriverAlwaysLoggedIn() { super(YellowFleetApp.getAppContext().getString(R.string.person_driver_already_logon_message)); }
    }
}
