/*
 * Applies preference removals and changes sent in queue messages and reports the outcome back to
 * the server. processMsg parses the message into a Throughput, which carries one SharedPreferences
 * editor and the result lists through performDelete and then performChange. onSuccess commits that
 * editor, sends an acknowledgement and may schedule a restart. An exception at any stage ends in
 * onFailed, which sends an error acknowledgement; this class calls commit only in onSuccess.
 */
package de.belmeza.yellowfleetapp.core.preferences;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * INFO:        Einstellungen-Nachrichten von Nachrichten-Queue gehen hier ein
 *
 * INFO:        Nachricht um Einstellungen zu löschen oder zu verändern
 *
 * Parameter-Format:
 * <pre><code>
 * remove: [key1, key2, key3, ...]
 * change: [
 *         { "key": "key1", ... },
 *         ...
 *         ]
 * restart: <true|false>
 * </code></pre>
 *
 * Schlüssel "restart" ist optional, wenn <code>true</code> wird die App verzögert neu gestartet
 *
 * Antwort zum Server: result, key, message
 *
 * key:      "removed: [...] - changed: [...] - unchanged: [...] - failed: [...] - restart: true/false"
 *           (gelöschte / veränderte / unveränderte / fehlerhafte Schlüssel / Neustart?)
 * message:  eventuelle Fehler
 */
public class PreferenceWorker extends MessageWorker {

    private static final String TAG             = "PreferenceWorker";
    /**
     * Name under which the worker is registered, and by which unregister removes it again.
     */
    private static final String IDENTIFIER      = "preference";

    /**
     * Top-level keys of the message JSON; each of the three is optional.
     */
    private static final String TAG_REMOVE      = "remove";
    private static final String TAG_CHANGE      = "change";
    private static final String TAG_RESTART     = "restart";

    /**
     * Private, so instances come only from register; the worker declares process id 849 as the
     * only one it handles.
     */
    private PreferenceWorker() {
        super(0, IDENTIFIER, 0L, 0, null, new int[] {849});
    }

    public static void register() {
        MessageRegistrar.get().register(new PreferenceWorker());
    }

    public static void unregister() {
        MessageRegistrar.get().unregister(IDENTIFIER);
    }

    @Override
    protected void processMsg(int procId, String[] message) {
        Logger.get().d(TAG, "processPreference(" + procId + ")");
        // Any other process id is ignored and gets no reply.
        if (procId == 849) {
            // Parsing runs on the named queued executor, and each later stage gets the previous
            // stage's Throughput, so the order parse, delete, change, commit is fixed.
            ChainableFuture.produceAsync(() -> prepare(message), QueuedExecutor.Pool.instance().byName("AG.common"))
            /* Ablauf
             * 1. Nachricht aufbereiten
             * 2. Löschen der Einstellungen
             * 3. Ändern der Einstellungen
             * 4. Erfolgsmeldung an Server senden
             */
            .thenApplyAsync(this::performDelete, ChainableFuture.de())
            .thenApplyAsync(this::performChange, ChainableFuture.de())
            .thenAcceptAsync(this::onSuccess, ChainableFuture.de())
            .whenCompleteAsync(Logger.onFailedResult(TAG, "processPreference(" + procId + ")", this::onFailed), ChainableFuture.de());
        }
    }

    /**
     * No state is kept between messages because each message gets its own Throughput, so reset
     * reports success whatever the flags are.
     */
    @Override
    public JSONObject reset(boolean keepProcess, boolean immediately, boolean clearAll) {
        Logger.get().d(TAG, "reset()");
        return getResultOk();
    }

    @SuppressWarnings("unused")
    private static class Throughput {

        private final SharedPreferences         mPrefs;
        private final SharedPreferences.Editor  mEditor;
        private final List<String>              mBlackList;
        private final boolean                   mRestartApp;
        private final JSONArray                 mRemoveKeys;
        private final JSONArray                 mChangeKeys;
        /**
         * Filled in processing order; a key that occurs twice in the message is listed twice.
         */
        private final List<String>              mRemovedKeys    = new ArrayList<>();
        private final List<String>              mChangedKeys    = new ArrayList<>();
        private final List<String>              mUnchangedKeys  = new ArrayList<>();
        private final List<String>              mErrorKeys      = new ArrayList<>();

    /*-- Construction ----------------------------------------------------------------------------------------------*/

        private Throughput(String[] message) throws Exception {
            // The value count is checked against 8; field 6 holds the JSON payload, and field 5
            // selects how it is decoded.
            testValueCount(TAG, 849, message, 8);
            final CompressibleJSONObject json = new CompressibleJSONObject(message[6],
                    CompressibleJSONObject.Type.fromPnaField(message[5]));
            // A missing array stays null, which the perform steps treat as nothing to do; restart
            // defaults to false.
            mRestartApp = json.optBoolean(TAG_RESTART, false);
            mRemoveKeys = json.optJSONArray(TAG_REMOVE);
            mChangeKeys = json.optJSONArray(TAG_CHANGE);
            // Keys on this list are never removed here and are passed on to the parser when
            // changing.
            mBlackList  = PreferenceParser.getBlackList(2);
            mPrefs = PreferenceManager.getDefaultSharedPreferences(MessageWorker.getContext());
            mEditor = mPrefs.edit();
        }
    }

    private enum Result {
        ERROR, NONE, SUCCESS
    }

    private Throughput prepare(String[] message) throws Exception {
        return new Throughput(message);
    }

    private Throughput performDelete(Throughput through) throws Exception {
        if (through.mRemoveKeys != null) {
            for (int i = 0; i < through.mRemoveKeys.length(); i++) {
                // If getString throws, the whole chain fails and onFailed reports the error
                // instead of the lists.
                final String key = through.mRemoveKeys.getString(i);
                switch (removePreference(through.mPrefs, through.mEditor, through.mBlackList, key)) {
                    case ERROR:   through.mErrorKeys.add(key);      break;
                    case NONE:    through.mUnchangedKeys.add(key);  break;
                    case SUCCESS: through.mRemovedKeys.add(key);    break;
                }
            }
        }
        return through;
    }

    private Throughput performChange(Throughput through) throws Exception {
        if (through.mChangeKeys != null) {
            for (int i = 0; i < through.mChangeKeys.length(); i++) {
                // optString yields an empty string when "key" is missing, and such entries are
                // skipped without appearing in any list.
                final String key = through.mChangeKeys.getJSONObject(i).optString("key");
                if (!key.isEmpty()) {
                    switch (changePreference(through.mPrefs, through.mEditor, through.mBlackList, through.mChangeKeys.getJSONObject(i))) {
                        case ERROR:   through.mErrorKeys.add(key);      break;
                        case NONE:    through.mUnchangedKeys.add(key);  break;
                        case SUCCESS: through.mChangedKeys.add(key);    break;
                    }
                }
            }
        }
        return through;
    }

    private void onSuccess(Throughput through) throws Exception {
        // Commit happens before the ack, so the reported lists describe stored values; commit's
        // return value is not checked.
        through.mEditor.commit();
        // For example, removing key a with nothing else to do gives "removed: [a] - changed: [] -
        // unchanged: [] - failed: [] - restart: false".
        final String text = "removed: " + through.mRemovedKeys + " - changed: " + through.mChangedKeys
                + " - unchanged: " + through.mUnchangedKeys + " - failed: " + through.mErrorKeys
                + " - restart: " + through.mRestartApp;
        sendAck(getResultOk().put("key", text));
        // The restart is scheduled only after the ack has been handed on.
        if (through.mRestartApp) {
            // Neustart der App mit Verzögerung von 5 Sekunden
            AppUtils.restartDelayed(5000L, 849);
        }
    }

    private void onFailed(Throwable throwable) throws Exception {
        // Result code 1 carries the exception text; the key lists are placeholders because the
        // partial outcome is not reported.
        sendAck(getResult(1, throwable.getMessage()).put("key", "removed:[n/a] - changed:[n/a] - unchanged:[n/a] - failed:[n/a] - restart:n/a"));
    }

    private void sendAck(JSONObject message) {
        // Sends result, key and message as the values of a queue message; a missing field becomes
        // 0 or an empty string.
        PNAProcessor.number(50)
                .addValues(message.optInt("result", 0),
                           message.optString("key", ""),
                           message.optString("message", ""))
                .handle();
    }

    private Result removePreference(SharedPreferences prefs, SharedPreferences.Editor editor, List<String> exclude, String key) {
        // An absent or blacklisted key counts as NONE; a null exclude list blocks nothing.
        if (prefs.contains(key) && (exclude == null || !exclude.contains(key))) {
            // An exception is logged and reported as ERROR for this key only, so the remaining
            // keys are still processed.
            try {
                editor.remove(key);
                return Result.SUCCESS;
            } catch (Exception e) {
                Logger.get().e(TAG, "removePreference()", e);
                return Result.ERROR;
            }
        } else {
            return Result.NONE;
        }
    }

    private Result changePreference(SharedPreferences prefs, SharedPreferences.Editor editor, List<String> exclude, JSONObject setting) {
        try {
            // The parser returning true means the value changed and false means it was left
            // unchanged; exceptions become ERROR, so one bad entry does not stop the others.
            return PreferenceParser.setPreferenceValue(prefs, editor, exclude, setting, true) ? Result.SUCCESS : Result.NONE;
        } catch (Exception e) {
            Logger.get().e(TAG, "changePreference()", e);
            return Result.ERROR;
        }
    }
}
