/*
 * Translates text messages into a per-driver target language and caches each result in a SQLite
 * file per language under the storage root. A single shared InternalData record holds the server's
 * list of languages, the current Setting, the open database and the driver that Setting was worked
 * out for. Each public call first queues init through data() on the named queued executor, which
 * loads languages, works out the Setting and reopens the database when needed; a driver login
 * change forces this reload and may publish CONFIGURATION_CHANGED. translate checks the cache,
 * then asks the online service, stores the answer and falls back to the original message on any
 * failure. In unit-test mode the languages come from a mockup JSON and translation simply reverses
 * the text.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Localization
{
    static final String TAG = "Localization";

    public enum Event implements Flow.Occurrence
    {
        CONFIGURATION_CHANGED;

        @Override
        public String event()
        {
            // The event key is the full class name followed directly by the constant name, with no
            // separator between them.
            return Localization.class.getName() + this;
        }
    }

    private static final String     EXECUTABLE_CONTEXT = "Lang.Trans";
    private static final int        VERSION = 1;
    private static final String     FOLDER_DB = "dyn.trans";
    private static final String     FILE_PREFIX = "trans";

    private static         Localization             gInstance = null;
    /**
     * Keeps the chosen target language code per driver: the writer stores it as a string
     * preference under the entry, and the reader casts the stored object back to String.
     */
    private static final   MultiDriverTarget<String> gMultiTarget = new MultiDriverTarget<>("translator", w -> w.pref().putString(w.entry(), w.value()), o -> (String) o);

    private static JSONObject gMockUpLanguages = null;

    private static Executor ex()
    {
        // Every init, every database reopen triggered by login and every post-translation cache
        // write runs on this one named executor, which keeps them in queue order.
        return QueuedExecutor.Pool.instance().byName(EXECUTABLE_CONTEXT, () -> 1);
    }

    /**
     * When true, languages are parsed from gMockUpLanguages, online translation reverses the
     * message, and cache hits get "#mockup" appended.
     */
    private final boolean mUnitTestPhase;
    /**
     * The record itself is never swapped; its lists and atomic fields are changed in place, so
     * every reader sees the same shared state.
     */
    private final AtomicReference<InternalData> mData = new AtomicReference<>( new InternalData());

    @Nullable
    private static File makeDBFilename(LocalizationUtils.Language lang)
    {
        final File parent = new File(StorageUtils.StoragePath.ROOT.fullPath(), FOLDER_DB);
        final String fileName = FILE_PREFIX + "." + lang.combined().toLowerCase() + ".db";
        final File dbFile = new File(parent, fileName);

        return dbFile.exists() && dbFile.isFile() ? dbFile : null;
    }

    /**
     * Unlike makeDBFilename, this creates the folder and an empty file when they are missing and
     * throws IOException if either cannot be made.
     */
    private static File getDBFile(LocalizationUtils.Language lang) throws Exception
    {
        final File parent = new File(StorageUtils.StoragePath.ROOT.ensureExist(), FOLDER_DB);
        final String fileName = FILE_PREFIX + "." + lang.combined().toLowerCase() + ".db";
        final File dbFile = new File(parent, fileName);

        if (!parent.isDirectory() && !parent.mkdir())
            throw new IOException("The root folder for translations is failed.");

        if (!dbFile.exists() && !dbFile.createNewFile())
            throw new IOException("The translation DB-file could not be created.");

        return dbFile;
    }

    private static final String TABLE = "translations";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_SOURCE = "source";
    private static final String COLUMN_TARGET = "target";

    /**
     * Each row maps one source text to its translation. The id autoincrements, and source carries
     * no unique constraint.
     */
    private static final String CREATE_TABLE = "create table if not exists " + TABLE + " (" +
                                               COLUMN_ID + " integer primary key autoincrement, " +
                                               COLUMN_SOURCE + " text not null, " +
                                               COLUMN_TARGET + " text not null )";

    public static synchronized Localization instance()
    {
        // Lazily creates the production instance; synchronized so concurrent first callers get the
        // same object.
        if(gInstance == null)
            gInstance = new Localization(false);
        return gInstance;
    }
    public static synchronized Localization instanceUnitTest(JSONObject mockup)
    {
        // The mockup is replaced on every call, but an instance that already exists is returned
        // unchanged, so the test flag only applies if this call creates it.
        gMockUpLanguages = mockup;

        if(gInstance == null)
            gInstance = new Localization(true);
        return gInstance;
    }

    private Localization(boolean unitTest)
    {
        mUnitTestPhase = unitTest;
        // Starts the first load in the background. Later login changes force a full reload of the
        // driver and Setting.
        data(false);
        Flow.instance().subscribe(FlowEvent.DRIVER_LOGIN_CHANGED, o -> data(true));
    }

    private ChainableFuture<InternalData>  data(boolean forceReload)
    {
        // Each call queues another init, so callers always get data that has passed through at
        // least one init after their request.
        return ChainableFuture.produceAsync(() ->
        {
            init(forceReload,mUnitTestPhase);
            return mData.get();
        }, ex());
    }

    public @NonNull
    ChainableFuture<LocalizationUtils.Setting> setting()
    {
        return data(false).thenApplyAsync(InternalData::propSetting, ChainableFuture.de());
    }

    public @NonNull
    ChainableFuture<List<LocalizationUtils.Language>> allLanguages()
    {
        return data(false).thenApplyAsync(InternalData::possibleLanguages, ChainableFuture.de());
    }

    public @NonNull
    ChainableFuture<LocalizationUtils.Setting> setTranslationLanguage(LocalizationUtils.Language lang)
    {
        // A null language clears the target through setTargetLanguage, which also writes null to
        // the driver preference.
        if (lang == null)
        {
            return data(false).thenApplyAsync(data -> setTargetLanguage(data, null), ChainableFuture.de());
        }
        else
        {
            return data(false).thenApplyAsync(data ->
            {
                // An exact match is preferred. For example, a request with the same language part
                // but a different region falls through to the second loop, which takes the first
                // available language with that language part. If neither loop matches, the target
                // is cleared.
                for (LocalizationUtils.Language tmp : data.possibleLanguages())
                    if (tmp.equals(lang))
                        return setTargetLanguage(data, tmp);

                for (LocalizationUtils.Language tmp : data.possibleLanguages())
                    if (tmp.language().equals(lang.language()))
                        return setTargetLanguage(data, tmp);

                return setTargetLanguage(data, null);
            }, ChainableFuture.de());
        }
    }

    public ChainableFuture<String> translate(@NonNull String message)
    {
        return translate(message, null);
    }
    public ChainableFuture<String> translate(@NonNull String message, @Nullable LocalizationUtils.Language sourceLanguage)
    {
        // Blank messages skip all lookup and network work and complete immediately with the input.
        if (message.isBlank())
            return ChainableFuture.completedFuture(message);

        final AtomicReference<LocalizationUtils.Language> ref = new AtomicReference<>(null);

        // A cache hit is raised as this exception so the online stage is skipped; handleAsync
        // below unwraps it. A blank cached value means the original message is returned.
        class CacheTransport extends Exception
        {
            private final String mTranslated;
            private CacheTransport(String fromCache)    { mTranslated = fromCache;}
        }

        return data(false)
            .thenApplyAsync(data ->
            {
                // An inactive Setting or a missing database makes the chain fail, and handleAsync
                // turns that into the untranslated message.
                if (!data.propSetting().active() || data.propDB() == null)
                    throw new IllegalStateException("Translation path is not defined.");

                // Remembers the target at lookup time so the save stage can detect a language
                // switch that happened while the online request was running.
                ref.set(data.propSetting().target());
                final String fromCache = lookFor(data.propDB(), message, mUnitTestPhase);

                if (fromCache != null)
                    throw new CacheTransport(fromCache.isBlank() ? message : fromCache);

                // The upper-cased combined code becomes target_lang for the online request.
                return data.propSetting().target().combined().toUpperCase(Locale.US);               // Chaining return is needed here
            }, ChainableFuture.de()).thenApplyAsync(lang -> translateOnline(lang, message , sourceLanguage, mUnitTestPhase))
            .thenApplyAsync(translated ->
            {
                // Reads the shared record again because the Setting or database may have changed
                // during the network call.
                final InternalData data = mData.get();
                final LocalizationUtils.Setting setting = data.propSetting();

                // If the target changed mid-flight, the result is dropped instead of being written
                // into the database of the new language.
                if (!setting.active() || data.propDB() == null || !Objects.equals(ref.get(), setting.target()))
                    throw new IllegalArgumentException();

                // The result is stored even when it is blank or identical to the message, so later
                // calls hit the cache instead of the network.
                saveFor(data.propDB(), message, translated);

                // Throwing here makes handleAsync return the original message instead of an empty
                // or unchanged translation.
                if (translated.isBlank() || translated.equals(message))
                    throw new IllegalArgumentException();

                return translated;
            }, ex()).handleAsync((ok,e) ->
            {
                // Outcome order: a successful translation, then a cached value carried by
                // CacheTransport, otherwise the original message for any other error.
                if (ok != null)
                    return ok;
                return e instanceof CacheTransport ? ((CacheTransport)e).mTranslated : message;
            }, ChainableFuture.de());
    }

    public ChainableFuture<Void> delete(Collection<String> list)
    {
        return data(false).thenAcceptAsync(data ->
        {
            // Only the active target uses the already open database. Every other language opens
            // its own file, and only if that file exists.
            final LocalizationUtils.Language target = data.propSetting().target();

            for (LocalizationUtils.Language lang : data.possibleLanguages())
            {
                if (Objects.equals(lang, target) && data.propDB() != null)
                    removeEntries(data.propDB(), list);
                else
                    removeEntriesIn(lang, list);
            }
        }, ChainableFuture.de());
    }

    public ChainableFuture<Void> removeCurrentTranslation()
    {
        return data(false).thenAcceptAsync(Localization::removeCurrentTranslations, ChainableFuture.de());
    }

    private void init(boolean loginHasChanged, boolean unitTestPhase) throws Exception
    {
        final InternalData data = mData.get();
        final Context      context = YellowFleetApp.getAppContext();

        // Languages are fetched only while the list is empty. A failed production fetch yields an
        // empty list, so the next init tries again.
        if(data.possibleLanguages.isEmpty())
            data.possibleLanguages.addAll(fetchLanguages(unitTestPhase));

        final boolean reload;

        // Without a login change, a reload happens only until both a Setting and a driver have
        // been recorded.
        if(loginHasChanged)
            reload = true;
        else
            reload = data.setting.get() == null||data.driver.get() == null;

        if(reload)
        {
            final Driver.Storage drvStore = Driver.get().getDriver();

            // compareAndSet succeeds only for the first driver seen; after that, a changed driver
            // Key also forces the Setting to be worked out again.
            boolean needsDetermineSetting = data.driver.compareAndSet(null, drvStore);

            if (!needsDetermineSetting && !data.driver.get().Key.equals(drvStore.Key))
            {
                data.driver.set(drvStore);
                needsDetermineSetting = true;
            }
            if (needsDetermineSetting || data.setting.get() == null)
            {
                // A fresh empty Setting stands in while the new one is computed, and the previous
                // Setting is kept to detect a real change.
                final LocalizationUtils.Setting changinSet = data.setting.getAndSet(new LocalizationUtils.Setting());
                final LocalizationUtils.Setting freshSet = determineSetting(context, data.driver.get(), data.possibleLanguages, loginHasChanged, unitTestPhase);

                data.setting.set(freshSet);
                reOpenDB(data);

                // The event is published only on a login change that altered the Setting, and runs
                // asynchronously so listeners do not hold up the executor.
                if (loginHasChanged && !Objects.equals(changinSet, data.setting.get()))
                    ChainableFuture.runAsync(() -> Flow.instance().publish(Event.CONFIGURATION_CHANGED, null));
            }
        }
    }

    private static List<LocalizationUtils.Language> fetchLanguages(boolean unitTestPhase) throws Exception
    {
        // Both branches block on get() and are called from init on the executor thread.
        if(unitTestPhase)
            return ChainableFuture.produceAsync(() -> parseLanguages(gMockUpLanguages)).get();
        else
        {
            return ApiProcessor.request(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.GET_LANGUAGES).setMethod(ApiRequest.Method.GET)).hostAsync())
                    .enqueueWithCache(YellowFleetApp.getAppContext(), new CacheTTL.InPlaceCacheUsage(3, 30, TimeUnit.DAYS, TimeUnit.DAYS))
                    .thenApplyAsync(Localization::parseLanguages)
                    .handleAsync((data, e) ->
                    {
                        if (data != null)
                            return data;
                        return new ArrayList<LocalizationUtils.Language>();
                    }).get();
        }
    }

    private static List<LocalizationUtils.Language> parseLanguages(JSONObject data) throws JSONException
    {
        // Only the keys of the "targetLanguage" object are used; each key becomes one Language. A
        // missing object throws JSONException.
        final JSONObject json = data.getJSONObject("targetLanguage");
        final List<LocalizationUtils.Language> possible = new ArrayList<>();
        final Iterator<String> it = json.keys();

        while (it.hasNext())
            possible.add(new LocalizationUtils.Language(it.next()));

        return possible;
    }

    private static LocalizationUtils.Setting determineSetting(Context context, Driver.Storage store, List<LocalizationUtils.Language> possibles, boolean loginHasChanged, boolean unitTestPhase)
    {

        final AtomicReference<LocalizationUtils.Language> ref = new AtomicReference<>(null);

        // sureGetAllowed may fill ref with a received language. If it refuses, or no languages are
        // known, a default Setting is returned.
        if (LocalizationUtils.sureGetAllowed(loginHasChanged, unitTestPhase, ref) && !possibles.isEmpty())
        {
            LocalizationUtils.Language standard = determineDefault(ref.get(), possibles);
            LocalizationUtils.Language target = determineSaved(context, store, possibles);
            return new LocalizationUtils.Setting(target, standard);
        }
        return new LocalizationUtils.Setting();
    }

    // Decide, which default fits
    private static LocalizationUtils.Language determineDefault(@Nullable LocalizationUtils.Language received, List<LocalizationUtils.Language> languages)
    {
        // pre keeps the first partial match. An exact match returns at once, the device Locale is
        // only tried when the received language gave no partial match, and the first list entry is
        // the last fallback. The caller ensures the list is not empty.
        LocalizationUtils.Language pre = null;

        if (received != null)
        {
            for (LocalizationUtils.Language l : languages)
            {
                if (l.compare(received, true))
                    return l;
                else if (pre == null && l.compare(received, false))
                    pre = l;
            }
        }
        if (pre == null)
        {
            final Locale def = Locale.getDefault();

            for (LocalizationUtils.Language l : languages)
            {
                if (l.compare(def, true))
                    return l;
                else if (pre == null && l.compare(def, false))
                    pre = l;
            }
        }
        return pre != null ? pre : languages.get(0);
    }

    private static LocalizationUtils.Language determineSaved(Context context, Driver.Storage store, List<LocalizationUtils.Language> languages)
    {
        // Returns null, meaning no target, when nothing is saved for this driver or the saved code
        // matches no available language.
        final String saved = gMultiTarget.get(context, store);

        if (saved != null && !saved.isEmpty())
        {
            for (LocalizationUtils.Language l : languages)
                if (l.compare(saved))
                    return l;
        }
        return null;
    }

    private static void reOpenDB(InternalData data) throws Exception
    {
        // The old database is detached and closed first, so no reader keeps a handle that is about
        // to be closed.
        SQLiteDatabase dead = data.db().getAndSet(null);

        if (dead != null)
            dead.close();

        final LocalizationUtils.Setting setting = data.propSetting();

        // A database is opened only for an active Setting; otherwise propDB stays null, and
        // translate falls back to the message.
        if (setting.active())
        {
            final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDBFile(setting.target()), null);
            final int versionDB = db.getVersion();

            // A file that has just been created reports version 0, gets the table and is then
            // stamped with VERSION.
            if (versionDB != VERSION)
            {
                updateOrCreate(db, versionDB);
                db.setVersion(VERSION);
            }
            data.db().set(db);
        }
    }

    private static void updateOrCreate(final @NonNull SQLiteDatabase db, int version)
    {
        // Version 0 means a fresh file that needs the table. Any other version steps through
        // updateTo for each version above it up to VERSION.
        if (version == 0)
            db.execSQL(CREATE_TABLE);
        else for (int i = version + 1; i <= VERSION; i++)
            updateTo(db, i);
    }

    // No schema upgrades exist yet
    private static void updateTo(SQLiteDatabase db, int version)
    {
    }

    private static String lookFor(final @NonNull SQLiteDatabase db, final @NonNull String message, boolean unitTestPhase)
    {
        String ret;

        // Reads only the first matching row; null signals a cache miss to translate.
        try (Cursor c = db.query(TABLE, new String[]{COLUMN_TARGET}, COLUMN_SOURCE + " = ?", new String[]{message}, null, null, null))
        {
            if (!c.moveToFirst())
                return null;
            ret = c.getString(c.getColumnIndexOrThrow(COLUMN_TARGET));
            if(unitTestPhase)
                ret += "#mockup";
        }

        return ret;
    }

    private static String translateOnline(final @NonNull String toLang, final @NonNull String message, @Nullable LocalizationUtils.Language lang, boolean unitTestPhase) throws Exception
    {
        // In test mode, "abc" becomes "cba", so tests can tell a translated result from the input.
        if(unitTestPhase)
            return new StringBuilder(message).reverse().toString();
        else
        {
            final JSONObject json = ApiProcessor.request(ApiUtils.makeRequest(b ->
                    {
                        // The body sends the message as a one-element texts array. source_lang is
                        // added only when a source language is given, using its upper-cased
                        // language part.
                        final JSONObject data = new JSONObject()
                                .put("texts", new JSONArray().put(message))
                                .put("request_module", "AndroidFleetApp")
                                .put("target_lang", toLang);

                        if (lang != null)
                            data.put("source_lang", lang.language().toUpperCase(Locale.US));

                        b.setUrlPath(FleetCommands.Cmd.TRANSLATE_TEXT)
                                .setMethod(ApiRequest.Method.POST)
                                .setContent(data);
                    }).hostAsync()).enqueue(YellowFleetApp.getAppContext()).get();

            // The first entry of the "texts" array carries the result; a missing field makes the
            // call throw, and translate then returns the original message.
            final JSONArray arr = json.getJSONArray("texts");
            return arr.getJSONObject(0).getString("text");
        }
    }

    private static void saveFor(final @NonNull SQLiteDatabase db, final @NonNull String message, final @NonNull String translated)
    {
        final ContentValues values = new ContentValues();

        values.put(COLUMN_SOURCE, message);
        values.put(COLUMN_TARGET, translated);

        // Inserts one row per call; the replace conflict rule applies to constraint violations on
        // the row.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static LocalizationUtils.Setting setTargetLanguage(InternalData data, @Nullable LocalizationUtils.Language lang)throws Exception
    {
        // Nothing is written or reopened when the requested target equals the current one.
        // Otherwise the standard language is kept, the choice is saved per driver and the database
        // is switched.
        if (!Objects.equals(data.propSetting().target(), lang))
        {
            final LocalizationUtils.Language standard = data.propSetting().standard();
            data.setting().set(new LocalizationUtils.Setting(lang, standard));
            gMultiTarget.set(YellowFleetApp.getAppContext(), Driver.get().getDriver(), lang == null ? null : lang.combined());
            reOpenDB(data);
        }
        return data.propSetting();
    }

    private static void removeCurrentTranslations(InternalData data)
    {
        // Empties the table of the current target only; files for other languages are untouched.
        final SQLiteDatabase db = data.propDB();

        if (db != null)
            db.delete(TABLE, null, null);
    }

    private static void removeEntriesIn(final LocalizationUtils.Language lang, final Collection<String> sentences)
    {
        // Errors while opening or cleaning another language's file are swallowed, so one bad file
        // does not stop delete for the remaining languages.
        final File file = makeDBFilename(lang);

        if (file != null)
        {
            try (final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null))
            {
                final int versionDB = db.getVersion();

                // Brings an older file up to the current schema before deleting, so the table is
                // present.
                if (versionDB != VERSION)
                {
                    updateOrCreate(db, versionDB);
                    db.setVersion(VERSION);
                }
                removeEntries(db, sentences);
            }
            catch (Throwable sup) { /* NooP */ }
        }
    }

    private static void removeEntries(final SQLiteDatabase db, final Collection<String> sentences)
    {
        // Returns before opening a transaction when there is nothing to remove.
        if (sentences.isEmpty())
            return;

        // All deletions commit together; if any delete throws, endTransaction rolls back the whole
        // batch.
        db.beginTransaction();

        try
        {
            int removed = 0;

            for (String sent : sentences)
                removed += db.delete(TABLE, COLUMN_SOURCE + " = ?", new String[]{sent});

            db.setTransactionSuccessful();

            if (removed > 0)
                Logger.get().d(TAG, "removeEntries(): " + removed);
        }
        finally
        {
            db.endTransaction();
        }
    }

    public static ChainableFuture<Set<File>> createBackup()
    {
        return ChainableFuture.produceAsync(() ->
        {
            // Fails with IllegalStateException when the translation folder does not exist yet.
            final File parent = new File(StorageUtils.StoragePath.ROOT.fullPath(), FOLDER_DB);

            if (!parent.isDirectory())
                throw new IllegalStateException("Folder " + FOLDER_DB + " not found.");

            return Set.of(Objects.requireNonNull(parent.listFiles(f ->
            {
                final String name = f.getName();

                // Keeps names starting with "trans." that end in ".db", ignoring case;
                // requireNonNull fails if the folder cannot be listed.
                if (name.startsWith(FILE_PREFIX + "."))
                {
                    final int idx = name.lastIndexOf('.');

                    if ((idx > 0) && name.substring(idx).equalsIgnoreCase(".db"))
                        return true;
                }
                return false;
            })));
        }, ex());
    }

    /**
     * Shared mutable state for the singleton. The atomic fields let init, setTargetLanguage and
     * reOpenDB swap single parts in place.
     */
    private record InternalData(List<LocalizationUtils.Language>                  possibleLanguages,
                                AtomicReference<LocalizationUtils.Setting> setting,
                                AtomicReference<SQLiteDatabase> db,
                                AtomicReference<Driver.Storage> driver)
    {
        InternalData()
        {
            this(new ArrayList<>(), new AtomicReference<>(null), new AtomicReference<>(null), new AtomicReference<>(null));
        }

        LocalizationUtils.Setting propSetting() { return setting.get();}
        SQLiteDatabase propDB() { return db.get();}
    }
}
