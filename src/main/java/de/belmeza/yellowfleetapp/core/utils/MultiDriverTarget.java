/*
 * Stores one value of type T for each driver storage key. An empty key uses a single
 * default-shared-preferences entry. Non-empty keys are kept in a JSON file under the storage root
 * that maps each value to the set of keys linked to it. The file is read lazily once into memory
 * and rewritten when set changes it, with mLock guarding the file path in get and set. Callers
 * supply a writer that puts T into a preferences editor, and a converter from stored objects back
 * to T.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiDriverTarget<T>
{
    /**
     * Example: id "lang" gives the file name "multi.trg.lang.dat".
     */
    private static final String MULTI_TARGET_FILE = "multi.trg.%s.dat";
    private static final String DEFAULT_TARGET_PREF = MultiDriverTarget.class.getName() + ".%s";

    /**
     * Handed to the writer, which should put value under entry into pref. set applies the editor
     * afterwards.
     */
    public record Writeable<T>(SharedPreferences.Editor pref, String entry, T value) {}

    private final Consumer<Writeable<T>> mWriter;
    private final Supplier<Object, T> mConverterTo;
    private final String mOwnTargetFile;
    private final String mOwnTargetPref;

    /**
     * Null until the first load; after that it is the in-memory copy and is not read from disk
     * again.
     */
    private Map<T, Set<String>> mMultiTargets = null;
    private final Object mLock = new Object();

    public MultiDriverTarget(String pId, Consumer<Writeable<T>> pWriter, Supplier<Object, T> pConverterTo)
    {
        mWriter = pWriter;
        mConverterTo = pConverterTo;
        mOwnTargetFile = String.format(Locale.US, MULTI_TARGET_FILE, pId);
        mOwnTargetPref = String.format(Locale.US, DEFAULT_TARGET_PREF, pId);
    }

    /**
     * Expects an array of {"mtag": value, "keys": [..]} objects and skips entries with no keys. If
     * two tags convert to the same T, the later one replaces the earlier. Any read, parse or
     * conversion error deletes the file and starts with an empty map.
     */
    private void load()
    {
        if (mMultiTargets == null) {
            File tTargets = new File(StorageUtils.StoragePath.ROOT.fullPath(), mOwnTargetFile);

            Map<T, Set<String>> tLinker = new HashMap<>();
            try {
                if (tTargets.isFile() && (tTargets.length() > 0)) {
                    String tLinked = StorageUtils.readFileAsText(Uri.fromFile(tTargets));
                    if (!tLinked.isEmpty()) {
                        JSONArray tArrLinks = new JSONArray(tLinked);
                        for (int i = 0; i < tArrLinks.length(); i++) {
                            JSONObject tLink = tArrLinks.getJSONObject(i);

                            JSONArray tKeys = tLink.getJSONArray("keys");
                            if (tKeys.length() > 0) {
                                Set<String> tCollection = new HashSet<>();
                                for (int k = 0; k < tKeys.length(); k++) {
                                    tCollection.add(tKeys.getString(k));
                                }
                                if (!tCollection.isEmpty()) {
                                    tLinker.put(mConverterTo.supply(tLink.get("mtag")), tCollection);
                                }
                            }
                        }
                    }
                }
                mMultiTargets = tLinker;
            }
            catch (Throwable tEx) {
                // Delete file
                if(tTargets.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tTargets.delete();
                }
                mMultiTargets = new HashMap<>();
            }
        }
    }

    /**
     * An empty map deletes the file instead of writing an empty array. Errors are swallowed, so
     * the file may then lag behind the in-memory map.
     */
    private void save()
    {
        if(mMultiTargets != null) {
            try {
                File tFile = new File(StorageUtils.StoragePath.ROOT.ensureExist(), mOwnTargetFile);

                if (mMultiTargets.isEmpty()) {
                    if(tFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        tFile.delete();
                    }
                    return;
                }

                JSONArray tArrLinks = new JSONArray();
                for (Map.Entry<T, Set<String>> entry : mMultiTargets.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        JSONArray tKeys = new JSONArray();
                        for (String key : entry.getValue()) {
                            tKeys.put(key);
                        }
                        // The key object T is stored directly in the JSON, so the converter must
                        // be able to turn that JSON value back into an equal T.
                        tArrLinks.put(new JSONObject().put("mtag", entry.getKey()).put("keys", tKeys));
                    }
                }

                // If we have something to write -> Serialize
                if(tArrLinks.length() > 0) {
                    StorageUtils.writeFile(tFile, tArrLinks.toString().getBytes(StandardCharsets.UTF_8));
                }
                else if(tFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tFile.delete();
                }
            }
            catch (Throwable tEx) {
                // Ok - no file written
            }
        }
    }

    /**
     * For an empty key, getAll returns the raw stored object of any type, which the converter
     * turns into T; a conversion failure gives null. For other keys the result is the first value
     * whose set holds the key.
     */
    public T get(Context pContext, Driver.Storage pStorage)
    {
        // Use local preference
        if(pStorage.Key.isEmpty()) {
            Object tStored = PreferenceManager.getDefaultSharedPreferences(pContext).getAll().get(mOwnTargetPref);
            if(tStored != null) {
                try {
                    return mConverterTo.supply(tStored);
                }
                catch (Throwable tEx) {
                    // not processable
                }
            }
            return null;
        }

        // Not using local preference - we have a storage key - use file:
        synchronized (mLock) {
            // Load all linking
            load();
            // Search
            for(Map.Entry<T, Set<String>> entry : mMultiTargets.entrySet()) {
                if(entry.getValue().contains(pStorage.Key)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    /**
     * An empty key writes the preference entry, and a null target removes it. The editor is
     * applied even when the writer throws.
     */
    public void set(Context pContext, Driver.Storage pStorage, T pTarget)
    {
        if(pStorage.Key.isEmpty()) {
            // Requested to use / store preference
            SharedPreferences.Editor tPref = PreferenceManager.getDefaultSharedPreferences(pContext).edit();
            if(pTarget == null) {
                tPref.remove(mOwnTargetPref);
            }
            else {
                try {
                    mWriter.consume(new Writeable<>(tPref, mOwnTargetPref, pTarget));
                }
                catch (Throwable tEx) {
                    // not processable
                }
            }
            tPref.apply();
            return;
        }

        synchronized (mLock) {
            // Load current state
            load();

            boolean tDirty = false;

            // Add to target list target
            if (pTarget != null) {
                Set<String> tTarget = mMultiTargets.get(pTarget);
                if (tTarget == null) {
                    mMultiTargets.put(pTarget, tTarget = new HashSet<>());
                }
                // Dirty only when the key was not already linked to this target.
                tDirty = tTarget.add(pStorage.Key);
            }

            // Remove from all other targets
            for (Iterator<Map.Entry<T, Set<String>>> iterator = mMultiTargets.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<T, Set<String>> tEntry = iterator.next();
                // Moves the key away from every other target, or from all targets when pTarget is
                // null, and drops sets that become empty. Example: "k1" linked to A, then set(B):
                // B gains k1, A loses it and is removed if it held nothing else, and the file is
                // rewritten.
                if(((pTarget == null) || !tEntry.getKey().equals(pTarget)) && tEntry.getValue().remove(pStorage.Key)) {
                    // Remove empty linker
                    if (tEntry.getValue().isEmpty()) {
                        iterator.remove();
                    }
                    tDirty = true;
                }
            }

            // Store all data
            if (tDirty) {
                save();
            }
        }
    }
}
