/*
 * Handles the three incoming sync messages (550 reset, 551 poll, 552 sync) by splitting each
 * message's JSON payload by module identifier and handing every part to the module worker
 * registered under that identifier. Module workers live in one static map that the static helpers
 * and the single registered manager instance share; each per-identifier result is gathered into a
 * response with "data" and a "meta" block and handed to PNAProcessor under the same message
 * number. Poll answers go out asynchronously, and only when a mobile network connection is
 * reported and no unfinished 551 is already queued. Automatic polls are spread by a random delay
 * of up to 15 s. The static sendPoll paths work only after register() has put a manager instance
 * into MessageRegistrar.
 */
package de.belmeza.yellowfleetapp.core.synchronisation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.digiFolder.NotesMessageWorker;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nachrichten (ExtIDs)
 * ==========================================================================================
 * 0550   - Führt einen Reset der Daten der angegebenen Module durch.
 *          Antwort 0550, Return 1 bei Fehler
 *
 * 0551   - Gibt die Daten der angegebenen Module zurück (Poll).
 *          Antwort 0551, Return 1 bei Fehler
 *
 * 0552   - Synchronisiert die Daten.
 *          Antwort 0552
 *          Return 1: Fehlercode, fehlerhafte Daten
 *          Return 2: Fehlercode, Versionsschlüssel sind nicht identisch
 *          Return 20: Fehlercode, Synchronisationsdaten sind älter als die vorhandenen Daten
 *          Return 21: Fehlercode, Synchronisationsdaten sind bereits aktuell
 **/

public class SynchronisationManager extends MessageWorker {

    /**
     * Public container-level error texts: processReset and processSync send the JSON one when
     * parsing throws JSONException and the general one for any other exception, each with result
     * code 1.
     */
    public static final String ERROR_CONTAINER_FAIL = "Daten konnten nicht eingelesen werden.";
    public static final String ERROR_CONTAINER_JSON_FAIL = "Daten konnten nicht eingelesen werden (fehlerhaftes Format).";

    private static final String TAG = "SynchronisationManager";
    public static final String IDENTIFIER = "sync";

    /**
     * Format strings filled by String.format with a module identifier, or with the worker's title
     * for the not-allowed case.
     */
    private static final String ERROR_NOT_REGISTERED = "Modul mit der Kennung '%s' ist nicht registriert.";
    private static final String ERROR_NOT_ALLOWED = "Modul '%s' ist nicht aktiviert.";
    private static final String ERROR_NO_IDENTIFIERS = "Es wurde kein Modul angegeben.";
    private static final String ERROR_SYNC_VERSION_KEYS_DIFFER = "Versionsschlüssel sind nicht identisch";
    private static final String ERROR_SYNC_DATA_OLD = "Synchronisationsdaten sind älter als die vorhandenen Daten";
    private static final String ERROR_SYNC_DATA_SAME_VERSION = "Synchronisationsdaten sind bereits aktuell";
    private static final String ERROR_UNKNOWN = "Ein unbekannter Fehler ist aufgetreten.";

    /**
     * Result codes placed in the per-module results built by sync(), matching the 552 return codes
     * listed above; code 1 is passed as a literal elsewhere.
     */
    private static final int RESULT_SYNC_KEYS_DIFFER = 2;
    private static final int RESULT_SYNC_OLDER = 20;
    private static final int RESULT_SYNC_EQUAL = 21;

    /**
     * Creates the single manager instance and registers it, so messages 550–552 reach processMsg
     * and sendPoll(String) can find it by IDENTIFIER.
     */
    public static void register() {
        SynchronisationManager workerObj = new SynchronisationManager();
        MessageRegistrar.get().register(workerObj);
    }

    /**
     * After this, sendPoll(String) finds no instance and sends nothing.
     */
    public static void unregister() {
        MessageRegistrar.get().unregister(IDENTIFIER);
    }

    /**
     * Upper bound for the random delay of an automatic poll answer: 15 000 ms.
     */
    private static final long MAX_DELAY_FOR_POLL = TimeUnit.SECONDS.toMillis(15);

    /**
     * Module workers keyed by their own identifier. The map is shared by all static methods and
     * the instance, and access to it locks on the map itself.
     */
    private final static HashMap<String, SynchronisationWorker> mWorkers = new HashMap<>();

    /**
     * A worker whose identifier is already present replaces the earlier one, because HashMap.put
     * overwrites. The log line is formatted only when logging is enabled.
     */
    public static void register(SynchronisationWorker worker) {
        synchronized (mWorkers) {
            mWorkers.put(worker.getIdentifier(), worker);
        }

        if (Logger.get().isEnabled()) {
            Logger.get().d(TAG, String.format("registerIdentifier() %s => %s", worker.getIdentifier(), worker.getClass().getSimpleName()));
        }
    }

    /**
     * Removing an identifier that is not present is not an error; it is only logged.
     */
    public static void unregister(String identifier) {
        Logger.get().d(TAG, "unregister()");

        synchronized (mWorkers) {
            if (mWorkers.remove(identifier) != null) {
                Logger.get().d(TAG, "unregister() - unregister " + identifier);
            } else {
                Logger.get().d(TAG, "unregister() - unregister " + identifier + " failed, identifier not registered");
            }
        }
    }

    /**
     * Reacts only to the local "module rights changed" action by starting a full data
     * synchronisation. It is attached in onMessageRegister and detached in onMessageUnregister.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.get().d(TAG, "onReceive()");

            if ((intent != null) && (intent.getAction() != null) && "action_config_module_rights_changed".equals(intent.getAction())) {
                YellowFleetApp.synchronizeData();
            }
        }
    };

    /**
     * Private, so instances come only from register(). The array passes the message numbers this
     * worker accepts.
     */
    private SynchronisationManager() {
        super(R.string.synchronisation_manager, IDENTIFIER,
                0, 0, null,
                new int[]{550, 551, 552});
    }

    /**
     * Returns 0 when the identifier is not registered, and also when the worker's lookup or call
     * throws.
     */
    public static long getSyncTimestamp(String identifier) {
        synchronized (mWorkers) {
            try {
                return (!mWorkers.containsKey(identifier) ? 0 : Objects.requireNonNull(mWorkers.get(identifier)).getSyncTimestamp());
            } catch (Exception err) {
                Logger.get().e(TAG, "getSyncTimestamp()", err);
            }

            return 0;
        }
    }

    /**
     * Falls back to the localized "no sync info" text when no worker exists or the worker throws.
     */
    public static String getSyncMessage(String identifier) {
        synchronized (mWorkers) {
            try {
                if (mWorkers.containsKey(identifier)) {
                    return Objects.requireNonNull(mWorkers.get(identifier)).getSyncMessage();
                }
            } catch (Exception err) {
                Logger.get().e(TAG, "getSyncMessage()", err);
            }
        }

        return YellowFleetApp.getAppContext().getString(R.string.sync_no_sync_info);
    }

    /**
     * Runs only on an upgrade from version 4071 or lower, e.g. previousVersion 4071 may reset
     * notes while 4072 does nothing. Within that, the reset applies only to devices for which
     * isGarmin() holds and whose series is not 790.
     */
    public static void migrate(YellowFleetApp.UpgradeStatus status, int previousVersion) {
        if ((status == YellowFleetApp.UpgradeStatus.UPGRADE) && (previousVersion <= 4071)) {
            // Notizen auf älteren Garmin-Geräten zurücksetzen, außer Serie 790
            if (Device.get().isGarmin() && (Device.get().Series() != 790)) {
                NotesMessageWorker.resetNotesOnOldGarmin();
            }
        }
    }

    /**
     * The dialog shows the module's sync message; only the negative "sync now" button triggers
     * syncDirect. The request code is round(random·100)+1, which lies in 1..101; the fragment's
     * class name routes the result back.
     */
    public static void syncInfoDialog(Fragment ctx, int infoId, String identifier, boolean forceReset) {
        Logger.get().d(TAG, "syncInfoDialog()");

        final int rcNum = (int) (Math.round(Math.random() * 100) + 1);
        final String returnTag = ctx.getClass().getName();

        BaseDialogInline.advance(ctx,
                rcNum,
                new BaseDialog.Builder(ctx)
                        .setAutoClose(true)
                        .setTitle(infoId)
                        .setMessage(getSyncMessage(identifier))
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(R.string.sync_now)
                        .setBlockNfc(true),
                (dlg, result) -> {
                    if (result.action() == BaseDialog.ACTION_NEGATIVE) {
                        syncDirect(identifier, forceReset);
                    }
                }).showForResult(ctx, rcNum, returnTag);
    }

    /**
     * Optionally clears the module's data first, then polls without delay, because
     * sendPoll(String) passes noDelay = true. The toast shows the time the request was made.
     */
    public static void syncDirect(String identifier, boolean forceReset) {
        if (forceReset) {
            resetDB(identifier);
        }

        sendPoll(identifier);

        AppUtils.toast(getContext().getString(R.string.sync_request_sent_on,
                DateTimeUtils.toShortDateShortTimeString(System.currentTimeMillis())), false);
    }

    /**
     * Pairs the receiver registration with this worker's registration in MessageRegistrar.
     */
    @Override
    public void onMessageRegister() {
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mLocalReceiver, new IntentFilter("action_config_module_rights_changed"));
    }

    /**
     * Mirrors onMessageRegister so the receiver does not outlive the worker's registration.
     */
    @Override
    public void onMessageUnregister() {
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(mLocalReceiver);
    }

    /**
     * All three messages are dropped when no module worker is registered. Numbers other than
     * 550–552 fall through the switch and are ignored.
     */
    @Override
    protected void processMsg(int msgNum, String[] pnaArray) {
        Logger.get().d(TAG, "processMsg()");

        if (hasWorkers()) {
            switch (msgNum) {
                case 550:
                    processReset(pnaArray);
                    break;

                case 551:
                    processPush(pnaArray, false);
                    break;

                case 552:
                    processSync(pnaArray);
                    break;
            }
        } else if (Logger.get().isEnabled()) {
            Logger.get().d(TAG, String.format("processMsg() %s", "no sync worker are registered, processing aborted."));
        }
    }

    private boolean hasWorkers() {
        synchronized (mWorkers) {
            return mWorkers.size() > 0;
        }
    }

    private boolean hasWorker(String identifier) {
        synchronized (mWorkers) {
            return mWorkers.containsKey(identifier);
        }
    }

    private SynchronisationWorker getWorker(String identifier) {
        synchronized (mWorkers) {
            return mWorkers.containsKey(identifier) ? mWorkers.get(identifier) : null;
        }
    }

    /**
     * Builds the "meta" block added to every response: a fixed app version string and the device
     * id. If a put throws, the partly filled object is returned; callers add it only when it is
     * non-empty.
     */
    private JSONObject getMetaData() {
        Logger.get().d(TAG, "getMetaData()");

        JSONObject result = new JSONObject();

        try {
            result.put("fleet", "4.4.2.0");
            result.put("id", DeviceIdentification.get().DeviceId);
        } catch (JSONException err) {
            Logger.get().e(TAG, "getMetaData()", err);
        }

        return result;
    }

    /**
     * The manager keeps no module data of its own, so this inherited reset only reports code -1.
     * Per-module resets go through reset(String, JSONObject).
     */
    @Override
    public JSONObject reset(boolean initialize, boolean withOutResult, boolean isSync) {
        return getResult(-1, "reset() not implemented");
    }

    // 0550 - Reset
    private void processReset(String[] pnaArray) {
        // Expects at least 8 fields: field 5 selects the encoding and field 6 holds {"meta":…,
        // "data":{id:{settings}}}. Each identifier under "data" is reset on its own. An exception
        // for one identifier only puts result 1 for that identifier and does not stop the others.
        Logger.get().d(TAG, "processReset()");

        JSONObject response = new JSONObject();
        JSONObject payload = new JSONObject();
        JSONObject jsonMeta = getMetaData();

        try {
            testValueCount(TAG, 550, pnaArray, 8);

            // Example {"meta":{}, "data":{}}
            String jsonString = pnaArray[6];
            CompressibleJSONObject.Type type = CompressibleJSONObject.Type.fromPnaField(pnaArray[5]);
            CompressibleJSONObject jsonObj = new CompressibleJSONObject(jsonString, type);

            // Meta failures are logged and swallowed so the data part is still processed.
            try {
                if (jsonObj.has("meta")) {
                    processResetMeta(jsonObj.getJSONObject("meta"));
                }
            } catch (Exception err) {
                Logger.get().e(TAG, "processReset()", err);
            }

            // Throws JSONException when "data" is missing, which replaces the whole response with
            // the JSON-failure result.
            JSONObject jsonData = jsonObj.getJSONObject("data");
            StringBuilder pollIds = new StringBuilder();

            for (Iterator<String> it = jsonData.keys(); it.hasNext(); ) {
                String identifier = it.next();

                try {
                    JSONObject currentObj = jsonData.getJSONObject(identifier);
                    JSONObject jsonResult = reset(identifier, currentObj);

                    payload.put(identifier, jsonResult);

                    // Identifiers flagged "resync" are joined with commas, e.g. "a" and "c" give
                    // "a,c", so they can be re-polled in a single 551 request.
                    if (currentObj.optBoolean("resync", false)) {
                        if (pollIds.length() > 0) {
                            pollIds.append(",");
                        }

                        pollIds.append(identifier);
                    }
                } catch (Exception err) {
                    Logger.get().e(TAG, "processReset()", err);
                    payload.put(identifier, getResult(1, ERROR_UNKNOWN));
                }
            }

            if (jsonMeta.length() > 0) {
                response.put("meta", jsonMeta);
            }

            if (payload.length() > 0) {
                response.put("data", payload);
            }

            // The poll is triggered before the 550 answer is handed over; its answer itself is
            // produced asynchronously in processPush.
            if (pollIds.length() > 0) {
                sendPoll(pollIds.toString());
            }
        } catch (JSONException err) {
            Logger.get().e(TAG, "processReset()", err);
            response = getResult(1, ERROR_CONTAINER_JSON_FAIL);
        } catch (Exception err) {
            Logger.get().e(TAG, "processReset()", err);
            response = getResult(1, ERROR_CONTAINER_FAIL);
        }

        // Sent in every case, including the error results from the catch blocks.
        PNAProcessor.number(550).addValues(response).handle();
    }

    private void processResetMeta(JSONObject obj) {
        if (Logger.get().isEnabled()) {
            Logger.get().w(TAG, "processResetMeta() not jet implemented: " + obj.toString());
        }
    }

    /**
     * Unlike poll(), this does not check isAllowed(). The "history" setting defaults to true when
     * absent; the other two arguments are fixed to true.
     */
    private JSONObject reset(String identifier, JSONObject settings) {
        Logger.get().d(TAG, "reset()");

        JSONObject result;

        SynchronisationWorker worker = getWorker(identifier);

        if (worker != null) {
            result = worker.reset(
                    true,
                    settings.optBoolean("history", true),
                    true);
        } else {
            result = getResult(1, String.format(ERROR_NOT_REGISTERED, identifier));
        }

        return result;
    }

    // 0551 - Poll
    private void processPush(String[] pnaArray, boolean noDelay) {
        // Expects at least 7 fields; field 5 is a comma list with spaces removed, e.g. "a, b"
        // gives ["a","b"]. An empty field still splits into one empty identifier, reported as not
        // registered; only a field made of commas alone reaches the no-identifiers branch, whose
        // result still gets the meta block added.
        Logger.get().d(TAG, "processPush()");

        JSONObject result = new JSONObject();
        JSONObject payload = new JSONObject();
        JSONObject jsonMeta = getMetaData();

        try {
            testValueCount(TAG, 551, pnaArray, 7);

            String identifier = pnaArray[5].replace(" ", "");
            String[] elements = identifier.split(",");

            if (elements.length > 0) {
                for (String id : elements) {
                    try {
                        JSONObject obj = poll(id);
                        payload.put(id, obj);
                    } catch (Exception err) {
                        Logger.get().e(TAG, "processPush()", err);
                        payload.put(id, getResult(1, ERROR_UNKNOWN));
                    }
                }
            } else {
                Logger.get().w(TAG, "processPush() no identifiers transmitted");
                result = getResult(1, ERROR_NO_IDENTIFIERS);
            }

            if (payload.length() > 0) {
                result.put("data", payload);
            }

            if (jsonMeta.length() > 0) {
                result.put("meta", jsonMeta);
            }
        } catch (Exception err) {
            Logger.get().e(TAG, "processPush()", err);
            result = getResult(1, ERROR_UNKNOWN);
        }

        // Without a reported mobile network connection the answer is built but never queued.
        // Otherwise the queue check and the send happen on a background task.
        if (CommunicationService.getConnectStateMobileNetwork(YellowFleetApp.getAppContext())) {
            // run on background thread
            final JSONObject jsonResult = result;

            ChainableFuture.runAsync(() -> {
                        try (Cursor cursor =
                                     YellowFleetApp.getAppContext().getContentResolver().query(
                                             PnaProvider.URI,
                                             null,
                                             "pna_number = ? and status != ? ",
                                             new String[]{"551", String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB())},
                                             null)) {

                            // Any 551 entry in the queue that is not complete suppresses this
                            // answer, so repeated polls do not stack up pending answers.
                            if (cursor == null || !cursor.moveToFirst()) {
                                // Es liegt kein 551 in der Queue
                                double rnd = Math.random() / Math.nextDown(1d);
                                long delay = Math.round(MAX_DELAY_FOR_POLL * rnd);
                                // On-demand polls (noDelay) and delays under 50 ms are queued at
                                // once.
                                if (noDelay || delay < 50) {
                                    // on-demand poll
                                    PNAProcessor.number(551).addValues(jsonResult).handle();
                                } else {
                                    // automatic poll
                                    Logger.get().i(TAG, "processPush() -> poll request in " + delay / 1000 + " sec");
                                    // The send runs when the sleep task completes, whether it
                                    // finished or failed, since both result and error are ignored.
                                    ChainableFuture.runAsync(() -> Thread.sleep(delay))
                                            .whenCompleteAsync((t, e) -> PNAProcessor.number(551).addValues(jsonResult).handle());
                                }
                            }
                        }
                    })
                    .whenCompleteAsync(Logger.onFailedResult(TAG, "failed on processPush()"));
        }
    }

    /**
     * Joins the identifiers of all allowed workers with commas. HashMap iteration order is
     * unspecified, so the order of the joined identifiers can vary. An empty result makes
     * sendPoll(String) log and return.
     */
    public static void sendPoll() {
        Logger.get().d(TAG, "sendPoll() - all modules");

        StringBuilder idArray = new StringBuilder();

        synchronized (mWorkers) {
            if (mWorkers.size() > 0) {
                for (Map.Entry<String, SynchronisationWorker> set : mWorkers.entrySet()) {
                    String identifier = set.getKey();
                    SynchronisationWorker worker = set.getValue();

                    if (worker.isAllowed()) {
                        if (idArray.length() > 0) {
                            idArray.append(",");
                        }

                        idArray.append(identifier);
                    }
                }
            } else {
                Logger.get().d(TAG, "sendPoll() - all modules no identifiers are registered, poll aborted.");
            }
        }

        sendPoll(idArray.toString());
    }

    /**
     * Builds a synthetic 7-field 551 message with the number at index 4 and the identifiers at
     * index 5, matching processPush's field check. Null or empty input sends nothing. The cast
     * expects the worker registered under IDENTIFIER to be this class.
     */
    public static void sendPoll(String identifier) {
        Logger.get().d(TAG, "sendPoll(" + identifier + ")");

        if ((identifier != null) && (!identifier.isEmpty())) {
            String[] pnaArray = new String[]{
                    "PNA",
                    "",
                    "",
                    "",
                    "551",
                    identifier,
                    "*"
            };

            SynchronisationManager worker = (SynchronisationManager) MessageRegistrar.get().getWorker(SynchronisationManager.IDENTIFIER);

            if (worker != null) {
                worker.processPush(pnaArray, true);
            }
        } else {
            Logger.get().d(TAG, "sendPoll(): no identifiers are available.");
        }
    }

    /**
     * Resets with (true, false, false) and logs success only when "result" is 0. A missing
     * "result" key throws and is logged; an unregistered identifier does nothing.
     */
    public static void resetDB(String identifier) {
        Logger.get().d(TAG, String.format("resetDB() - identifier: %s", identifier));

        SynchronisationWorker worker = mWorkers.get(identifier);

        if (worker != null) {
            try {
                final JSONObject result = worker.reset(true, false, false);
                if (result.getInt("result") == 0) {
                    Logger.get().d(TAG, String.format("database reset successfully - identifier: %s", identifier));
                }
            } catch (Exception err) {
                Logger.get().e(TAG, "resetDB()", err);
            }
        }
    }

    /**
     * Disallowed modules are reported by title and unregistered ones by identifier, each with
     * result code 1.
     */
    private JSONObject poll(String identifier) throws JSONException {
        JSONObject result;

        SynchronisationWorker worker = getWorker(identifier);

        if (worker != null) {
            if (worker.isAllowed()) {
                result = worker.poll();
            } else {
                result = getResult(1, String.format(ERROR_NOT_ALLOWED, worker.getTitle()));
            }
        } else {
            result = getResult(1, String.format(ERROR_NOT_REGISTERED, identifier));
        }

        return result;
    }

    // 0552 - Synchronisation
    private void processSync(String[] pnaArray) {
        // Expects at least 8 fields, laid out as in processReset. Each identifier under "data" is
        // synced on its own; a failing identifier gets result 1 with the unknown-error text and is
        // not logged.
        Logger.get().d(TAG, "processSync()");
        JSONObject result = new JSONObject();
        JSONObject jsonMeta = getMetaData();
        JSONObject payload = new JSONObject();

        try {
            testValueCount(TAG, 552, pnaArray, 8);

            // Example {"meta":{}, "data":{}}
            String jsonString = pnaArray[6];
            CompressibleJSONObject.Type type = CompressibleJSONObject.Type.fromPnaField(pnaArray[5]);
            CompressibleJSONObject jsonData = new CompressibleJSONObject(jsonString, type);

            try {
                if (jsonData.has("meta")) {
                    processSyncMeta(jsonData.getJSONObject("meta"));
                }
            } catch (Exception err) {
                Logger.get().w(TAG, "processSync() meta data", err);
            }

            JSONObject jsonPayload = jsonData.getJSONObject("data");

            for (Iterator<String> it = jsonPayload.keys(); it.hasNext(); ) {
                final String identifier = it.next();

                try {
                    JSONObject data = jsonPayload.getJSONObject(identifier);
                    JSONObject jsonResult = sync(identifier, data);
                    payload.put(identifier, jsonResult);
                } catch (Exception err) {
                    payload.put(identifier, getResult(1, ERROR_UNKNOWN));
                }
            }

            if (jsonMeta.length() > 0) {
                result.put("meta", jsonMeta);
            }

            if (payload.length() > 0) {
                result.put("data", payload);
            }
        } catch (JSONException err) {
            Logger.get().e(TAG, "processSync()", err);
            result = getResult(1, ERROR_CONTAINER_JSON_FAIL);
        } catch (Exception err) {
            Logger.get().e(TAG, "processSync()", err);
            result = getResult(1, ERROR_CONTAINER_FAIL);
        }

        PNAProcessor.number(552).addValues(result).handle();
    }

    private void processSyncMeta(JSONObject obj) {
        if (Logger.get().isEnabled()) {
            Logger.get().w(TAG, "processSyncMeta() not jet implemented: " + obj.toString());
        }
    }

    /**
     * The timestamp defaults to the current time when absent. The worker's version state compares
     * the incoming "sync" info and the reset flag against its stored versions. A versionKey
     * outside 0–3 leaves result null.
     */
    private JSONObject sync(String identifier, JSONObject data) throws Exception {
        final SynchronisationWorker worker = getWorker(identifier);
        JSONObject result = null;

        if (worker != null) {
            final long currentTimeMillis = System.currentTimeMillis();
            final long timestamp = data.optLong("timestamp", currentTimeMillis);
            final SynchronisationVersions versions = worker.getSyncVersions();
            final JSONObject syncInfo = data.optJSONObject("sync");
            final boolean withReset = data.optBoolean("reset", false);
            final int versionKey = versions.getVersionsState(syncInfo, withReset);

            // 0: Versionsschlüssel verschieden, 1: älter, 2: gleich, 3: neuer
            switch (versionKey) {
                case 0:
                    Logger.get().w(TAG, " sync() - sync version keys are different");
                    // Keys differ: the worker's current versions and the received sync info are
                    // returned so the sender can compare them.
                    result = getResult(RESULT_SYNC_KEYS_DIFFER, ERROR_SYNC_VERSION_KEYS_DIFFER);
                    result.put("version", versions.toJSON());
                    result.put("sync", syncInfo);
                    break;

                case 1:
                    Logger.get().w(TAG, " sync() - sync data older than current data");
                    result = getResult(RESULT_SYNC_OLDER, ERROR_SYNC_DATA_OLD);
                    result.put("version", versions.toJSON());
                    result.put("sync", syncInfo);
                    break;

                case 2:
                    Logger.get().w(TAG, " sync() - sync data same version than current data");
                    // Same version: the incoming timestamp is still stored with state 2 before
                    // code 21 is reported.
                    worker.setSyncVersions(timestamp, 2);
                    result = getResult(RESULT_SYNC_EQUAL, ERROR_SYNC_DATA_SAME_VERSION);
                    result.put("sync", syncInfo);
                    break;

                case 3:
                    // Reset requested: the module's data and stored versions are cleared and
                    // stamped with the current time and state 3 before the new data is applied.
                    if (withReset) {
                        worker.reset(true, false, false);
                        versions.reset();

                        worker.setSyncVersions(System.currentTimeMillis(), 3);
                    }

                    // Throws when the "data" array is missing; processSync then records result 1
                    // for this identifier.
                    result = worker.sync(
                            timestamp,
                            syncInfo,
                            data.getJSONArray("data"));
                    break;
            }
        } else {
            result = getResult(1, String.format(ERROR_NOT_REGISTERED, identifier));
        }

        return result;
    }
}
