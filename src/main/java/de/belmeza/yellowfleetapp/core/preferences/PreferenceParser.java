/*
 * Applies a JSON list of preference entries, each with a key, an optional numeric type and a
 * value, to the default shared preferences. The public parse picks a blacklist level. The array
 * parse then routes every entry through one editor and applies it once at the end, so a failing
 * entry is logged and skipped without losing the rest. setPreferenceValue offers each key to
 * Config first, then rejects blacklisted keys and resolves the type from the given code, an
 * existing stored value or the JSON value. A typed setter then puts the value only when the key is
 * absent or differs. When "yfmessageenum" gets past those checks, the message enum is reloaded.
 */
package de.belmeza.yellowfleetapp.core.preferences;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceParser {
    private static final String TAG = "PreferenceParser";
    private static final String TAG_PREFERENCES = "preferences";
    public static final String TAG_KEY = "key";
    public static final String TAG_TYPE = "type";
    public static final String TAG_VALUE = "value";
    /**
     * Type codes as sent in the entry's "type" field; TYPE_UNKNOWN, also used when the field is
     * missing, asks for detection.
     */
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_BOOLEAN = 0;
    private static final int TYPE_FLOAT = 1;
    private static final int TYPE_INTEGER = 2;
    private static final int TYPE_LONG = 3;
    private static final int TYPE_STRING = 4;
    private static final int TYPE_STRING_SET = 5;
    /**
     * Blacklist levels: a lower level blocks more keys. SAVE blocks "yfmessageenum" plus every
     * NORMAL key, and UNSAVE blocks none.
     */
    public static final int BLACKLIST_SAVE = 0;
    public static final int BLACKLIST_NORMAL = 1;
    public static final int BLACKLIST_UNSAVE = 2;

    public static void parse(JSONObject object, boolean blackList) {
        // A missing "preferences" array does nothing. true selects NORMAL, which still lets
        // "yfmessageenum" through, and false selects SAVE, which blocks it too.
        if (object.has(TAG_PREFERENCES)) {
            try {
                final JSONArray array = object.getJSONArray(TAG_PREFERENCES);
                parse(array, blackList ? BLACKLIST_NORMAL : BLACKLIST_SAVE);
            } catch (Exception ex) {
                Logger.get().e(TAG, "parse()", ex);
            }
        }
    }

    private static void parse(JSONArray array, int blackList) {
        if (Logger.get().isEnabled()) {
            Logger.get().d(TAG, "parse()");
        }

        final ArrayList<String> blacklist = getBlackList(blackList);

        final SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        final SharedPreferences.Editor editor = storage.edit();
        final int count = array.length();
        // Always false here, so any message enum reload from a bulk parse is called with false.
        final boolean ignoreMessageQueueChange = false;

        for (int i = 0; i < count; i++) {
            try {
                setPreferenceValue(storage, editor, blacklist, array.getJSONObject(i), ignoreMessageQueueChange);
            } catch (Exception ex) {
                Logger.get().e(TAG, "parse()", ex);
            }
        }

        // One asynchronous apply after the loop commits every put made by the entries that
        // succeeded.
        editor.apply();
    }

    public static boolean setPreferenceValue(
            SharedPreferences storage,
            SharedPreferences.Editor editor,
            List<String> blacklist,
            JSONObject data,
            boolean ignoreMessageQueueChange
    ) throws Exception {
        // optString yields "" for a missing key and opt yields null for a missing value, so either
        // case is rejected by the check below without an exception.
        final String key = data.optString(TAG_KEY);
        final Object value = data.opt(TAG_VALUE);
        int type = data.optInt(TAG_TYPE, TYPE_UNKNOWN);
        boolean result;

        if (key.isBlank() || (value == null)) {
            return false;
        }

        // Versuche den Wert in der Configuration zu speichern.
        if (Config.setPreferenceValueAllConfigs(key, value)) {
            return true;
        }

        if (blacklist != null && blacklist.contains(key)) {
            if (Logger.get().isEnabled()) {
                Logger.get().w(TAG, String.format("parse() - sent blacklisted preference: %s", key));
            }
            return false;
        }

        if (type == TYPE_UNKNOWN) {
            // Detection prefers the stored value's type over the JSON value's, see
            // detectPreferenceType.
            type = detectPreferenceType(storage, key, value);
        }

        switch (type) {
            case TYPE_BOOLEAN:
                // The org.json getters coerce where they can, e.g. getInt on 3.7 yields 3 and
                // getBoolean accepts "true". Values that cannot be coerced throw a JSONException,
                // which propagates to the caller.
                result = setBoolean(storage, editor, key, data.getBoolean(TAG_VALUE));
                break;

            case TYPE_FLOAT:
                result = setFloat(storage, editor, key, (float) data.getDouble(TAG_VALUE));
                break;

            case TYPE_INTEGER:
                result = setInt(storage, editor, key, data.getInt(TAG_VALUE));
                break;

            case TYPE_LONG:
                result = setLong(storage, editor, key, data.getLong(TAG_VALUE));
                break;

            case TYPE_STRING:
                result = setString(storage, editor, key, data.getString(TAG_VALUE));
                break;

            case TYPE_STRING_SET:
                result = setStringSet(storage, editor, key, data.getJSONArray(TAG_VALUE));
                break;

            default:
                if (Logger.get().isEnabled()) {
                    Logger.get().w(TAG, String.format("parse() - unknown preference type in key %s: %s", key, value.getClass().getSimpleName()));
                }
                // An unknown type stores nothing but still reports true.
                result = true;
                break;
        }

        // The reload runs whether or not the stored value changed.
        if (key.equals("yfmessageenum")) {
            MessageQueueManager.loadMsgEnum(ignoreMessageQueueChange);
        }

        return result;
    }

    private static int detectPreferenceType(SharedPreferences storage, final String key, final Object value) {
        // Keeps an existing key's type. A stored Long 5 receiving JSON 7, an Integer, resolves to
        // TYPE_LONG, so it stays a long. Without a stored key, a JSON fraction such as 1.5 arrives
        // as a Double, matches none of these checks and yields TYPE_UNKNOWN.
        final Object internal = storage.contains(key) ? storage.getAll().get(key) : value;

        if (internal instanceof Boolean) return TYPE_BOOLEAN;
        if (internal instanceof Float) return TYPE_FLOAT;
        if (internal instanceof Integer) return TYPE_INTEGER;
        if (internal instanceof Long) return TYPE_LONG;
        if (internal instanceof String) return TYPE_STRING;
        if ((internal instanceof JSONArray) || (internal instanceof Set)) return TYPE_STRING_SET;

        if (Logger.get().isEnabled() && (internal != null)) {
            Logger.get().w(TAG, String.format("detectPreferenceType() - unknown preference type in key %s: %s", key, internal.getClass().getSimpleName()));
        }
        return TYPE_UNKNOWN;
    }

    private static boolean setString(SharedPreferences storage, final SharedPreferences.Editor editor, final String key, final String value) {
        // Each setter returns true and puts the value only when the key is absent or holds a
        // different value. Because contains was checked first, the default passed to the getter is
        // never what gets compared.
        final boolean result = !storage.contains(key) || !storage.getString(key, value).equals(value);
        if (result) {
            editor.putString(key, value);
        }
        return result;
    }

    private static boolean setStringSet(SharedPreferences storage, final SharedPreferences.Editor editor, final String key, final JSONArray value) throws Exception {
        final Set<String> set = new HashSet<>();
        for (int x = 0; x < value.length(); x++) {
            // Elements are stringified, so [1,"a",1] becomes {"1","a"}: numbers become text and
            // duplicates collapse.
            set.add(value.get(x).toString());
        }

        final boolean result = !storage.contains(key) || !storage.getStringSet(key, set).equals(set);
        if (result) {
            editor.putStringSet(key, set);
        }
        return result;
    }

    private static boolean setBoolean(SharedPreferences storage, final SharedPreferences.Editor editor, final String key, final boolean value) {
        final boolean result = !storage.contains(key) || (storage.getBoolean(key, value) != value);
        if (result) {
            editor.putBoolean(key, value);
        }
        return result;
    }

    private static boolean setInt(SharedPreferences storage, final SharedPreferences.Editor editor, final String key, final int value) {
        final boolean result = !storage.contains(key) || (storage.getInt(key, value) != value);
        if (result) {
            editor.putInt(key, value);
        }
        return result;
    }

    private static boolean setLong(SharedPreferences storage, final SharedPreferences.Editor editor, final String key, final long value) {
        final boolean result = !storage.contains(key) || (storage.getLong(key, value) != value);
        if (result) {
            editor.putLong(key, value);
        }
        return result;
    }

    private static boolean setFloat(SharedPreferences storage, final SharedPreferences.Editor editor, final String key, final float value) {
        final boolean result = !storage.contains(key) || (storage.getFloat(key, value) != value);
        if (result) {
            editor.putFloat(key, value);
        }
        return result;
    }

    public static ArrayList<String> getBlackList(int iLevel) {
        final ArrayList<String> list = new ArrayList<>();
        // getBlackList(BLACKLIST_NORMAL) gives the 14 cfg_ keys, BLACKLIST_SAVE gives those plus
        // "yfmessageenum" (15), and BLACKLIST_UNSAVE or higher gives an empty list.
        if (iLevel <= BLACKLIST_SAVE) {
            list.add("yfmessageenum");
        }
        if (iLevel <= BLACKLIST_NORMAL) {
            list.add("cfg_app_font_scale");
            list.add("cfg_app_density_dpi_offset");
            list.add("cfg_app_softkey");
            list.add("cfg_app_init");
            list.add("cfg_launcher_standard_config");
            list.add("cfg_connection_connection_type");
            list.add("cfg_connection_dst_name");
            list.add("cfg_connection_dst_port");
            list.add("cfg_connection_timeout");
            list.add("cfg_connection_device_mac");
            list.add("cfg_connection_device_name");
            list.add("cfg_start_action_shutdown");
            list.add("cfg_start_action_factory_reset");
            list.add("cfg_start_action_clear_message_queue");
        }
        return list;
    }
}
