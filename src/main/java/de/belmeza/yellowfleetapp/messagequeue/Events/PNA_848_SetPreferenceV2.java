/*
 * Handles portal message 848, which writes one setting sent by the portal. onEventProcessing reads
 * the key from value 5, the ignore-unknown flag from value 6, a type code from value 7 and a
 * Base64 US-ASCII value from value 8, then calls processSetPreferenceValue. That method first
 * offers the pair to Config. Only when Config does not take it does the method write the value
 * into the default shared preferences with the matching typed editor call. Success is answered
 * with PNA 50 status 0; failures go through onPnaError with status 1 and the key kept in mKey.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.ConnectionRestartTask;
import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;

public class PNA_848_SetPreferenceV2 extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    /**
     * Key of the message being processed, kept so that onPnaError can name it in the error reply.
     */
    private String mKey = "";

    private static final String TAG = "PNA_848_SetPreferenceV2";

    @Override
    public Void onEventProcessing(Graph.Completer<?> gc, String eventData, Object event) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");
        // Reset first, so that a failure before the key is parsed reports an empty key rather than
        // the one from the previous message.
        mKey = "";

        String[] message = Helper.getValues(event);

        Helper.testValueCount(TAG, 848, message, 10);

        mKey = message[5];
        // Only the exact string "1" enables ignoring unknown keys; any other value requires the
        // key to exist already.
        boolean isIgnoreUnknownKeys = message[6].equals("1");

        int type = Integer.parseInt(message[7]);

        String value = Base64YF.decode(message[8], Charset.forName("US-ASCII"));

        processSetPreferenceValue(mKey, type, value, isIgnoreUnknownKeys);

        return null;
    }

    @Override
    public boolean onPnaError(int i, Throwable throwable) throws Throwable
    {
        Logger.get().a(TAG, "processPna_SetPreferenceV2()", throwable);
        PNAProcessor.number(50).addValues(1, mKey, throwable.getMessage()).handle();
        return true;
    }

    /**
     * Public and static, so it can be called with values that are already decoded. Type codes are:
     * 0 boolean as "0" or "1", 1 float, 2 int, 3 long, 4 string, 5 JSON array of strings. Any
     * other code throws.
     */
    public static void processSetPreferenceValue(String key, int type, String value, boolean ignoreUnknownKeys) throws
            Exception
    {
        if(!Config.setPreferenceValueAllConfigs(key, value))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

            SharedPreferences.Editor editor = prefs.edit();

            Map<String, ?> chk = prefs.getAll();

            // A key counts as unknown when the shared preferences hold no value for it. With
            // ignoreUnknownKeys set, the key is created instead.
            if(!ignoreUnknownKeys && chk.get(key) == null)
                throw new Exception("Preference key \"" + key + "\" not found.");

            switch(type)
            {
                case 0: // boolean
                    // Only "0" and "1" pass; for example "2" or "true" throw.
                    if(Integer.parseInt(value) != 0 && Integer.parseInt(value) != 1)
                        throw new Exception("Incorrect boolean value (" + value + ").");

                    editor.putBoolean(key, Integer.parseInt(value) == 1);
                    break;
                case 1: // float
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                case 2: // int
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case 3: // long
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case 4: // string
                    editor.putString(key, value);
                    break;
                case 5: // string set
                    JSONArray a = new JSONArray(value);
                    HashSet<String> set = new HashSet<>();

                    // Each array element is stored by its toString, and duplicates collapse in the
                    // set, so ["a","a",1] becomes {"a","1"}.
                    for(int i = 0; i < a.length(); i++)
                        set.add(a.get(i).toString());

                    editor.putStringSet(key, set);
                    break;
                default:
                    throw new Exception("Unknown type (" + type + ") of value (" + value + ").");
            }

            editor.apply();

            // Two keys have follow-up actions after apply(): the connection type starts an async
            // connection restart, and the message enum is reloaded.
            if(key.equals("cfg_connection_connection_type"))
                ConnectionRestartTask.processAsync(null, null);
            else if(key.equals("yfmessageenum"))
                MessageQueueManager.loadMsgEnum(true);
        }

        // This reply is also sent when Config accepted the value and shared preferences were not
        // touched.
        PNAProcessor.number(50).addValues(0, key, value).handle();
    }
}
