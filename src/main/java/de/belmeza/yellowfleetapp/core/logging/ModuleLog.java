package de.belmeza.yellowfleetapp.core.logging;

import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class to create special log
 */
public abstract class ModuleLog<E extends ModuleLogItem> extends Config {

    private static final String TAG                 = "ModuleLog";
    // Preferences
    // -- Saved log
    private static final String PREF_LOG_DATA       = "pref_log_%s_data";
    // -- Activation status
    private static final String PREF_LOG_ACTIVE     = "pref_log_%s_active";
    // -- Maximum count
    private static final String PREF_LOG_MAX_ENTRIES= "pref_log_%s_max_entries";

    // Configuration
    private String  mPrefIdentifier;
    /**
     * The value from the constructor is only a default; init() replaces it with the stored
     * preference.
     */
    private int     mMaxItems;
    private long    mCacheTime;
    private boolean mActiveDefault;

    // Members
    /**
     * List of logging items
     */
    protected ArrayList<E> mItems = new ArrayList<>();

    /**
     * Logging active flag
     */
    protected boolean mActive;

    /**
     * Info if saved object was changed and needed to be saved
     */
    protected boolean mChanged;

    /**
     * Last save time of object
     */
    protected long mLastSave;

    /**
     * TRUE if post init was already called
     */
    private boolean mInitDone;

    /**
     * Constructor
     *
     * @param identifier    Prefix for used preferences
     * @param maxItems      Count of max saved items
     * @param cacheTime     Cache time in milliseconds to store to storage
     * @param activeDefault Default activation status
     */
    public ModuleLog(final String identifier, final int maxItems, final int cacheTime, final boolean activeDefault) {
        mPrefIdentifier = identifier;
        mMaxItems       = maxItems;
        mCacheTime      = cacheTime;
        mActiveDefault  = activeDefault;

        // init() returns at once until this flag is set, because the identifier and defaults are
        // only assigned above.
        mInitDone = true;
        init();
    }

    @Override
    protected void init() {
        if (!mInitDone)
            return;

        mMaxItems = getPrefAsInt(String.format(PREF_LOG_MAX_ENTRIES, mPrefIdentifier), mMaxItems);
        // The stored items are loaded when the log is active.
        mActive   = mPreferences.getBoolean(String.format(PREF_LOG_ACTIVE, mPrefIdentifier), mActiveDefault);
        if (mActive)
            load();
    }

    @Override
    public void reset(final boolean purge) {

        // Without purge only the in-memory state is reset and the stored log stays.
        if (purge) {
            mPreferences.edit().remove(String.format(PREF_LOG_DATA,        mPrefIdentifier))
                               .remove(String.format(PREF_LOG_ACTIVE,      mPrefIdentifier))
                               .remove(String.format(PREF_LOG_MAX_ENTRIES, mPrefIdentifier))
                    .apply();
        }

        mItems.clear();
        mActive     = mActiveDefault;
        mChanged    = false;
        mLastSave   = 0;
    }

    @Override
    public boolean setPreferenceValue(final String id, final Object value) {
        try {
            if (String.format(PREF_LOG_ACTIVE, mPrefIdentifier).equals(id)) {
                // Any non-zero value activates. setActive() saves or loads the items before the
                // new flag is stored.
                setActive(getAsInt(value) != 0);
                setPreferenceBoolean(id, mActive);

            } else if (String.format(PREF_LOG_MAX_ENTRIES, mPrefIdentifier).equals(id)) {
                // Existing items are not trimmed here; the next insert trims them to the new
                // maximum.
                setPreferenceInt(id, mMaxItems = getAsInt(value));

            } else
                return false;

            return true;

        } catch (final Exception e) {
            Logger.get().e(TAG, "setPreferenceValue()", e);
        }

        return false;
    }

    /**
     * Add a log item to list
     *
     * @param item Item of type ModuleLogItem to save
     */
    public void add(final E item) {
        if (mActive)
            insertAndCleanUp(item);
    }

    /**
     * Set active status
     *
     * @param status TRUE active<br/>FALSE inactive
     */
    public void setActive(final boolean status) {
        if (mActive == status)
            return;

        // On deactivation the items are flushed and dropped from
        // memory; on activation they are reloaded.
        if (mActive) {
            save(false);
            mItems.clear();
        } else
            load();

        mActive = status;
    }

    /**
     * Set max count of items
     *
     * @param count Maximum number of elements to be saved
     */
    public void setCount(final int count) {
        // Index 0 holds the oldest item, so the newest ones are kept.
        while (mItems.size() > count)
            mItems.remove(0);

        mMaxItems = count;
    }

    /**
     * Restore single item
     *
     * @param serialized Serialized item as string
     * @return Item instance of type ModuleLogItem
     */
    protected abstract E restoreItem(final String serialized);

    /**
     * Check if clean up of item is necessary
     *
     * @param item Item of type ModuleLogItem
     * @return TRUE can be removed<br/>FALSE keep it
     */
    protected abstract boolean canCleanUp(final E item);

    /**
     * Load list from preferences
     */
    protected void load() {

        if (Logger.get().isEnabled())
            Logger.get().d(TAG,"load()");

        mItems.clear();
        // Items are stored as a string set: equal serialized items collapse into one, and after
        // loading the order follows the set, not insertion. Entries that cannot be restored are
        // skipped.
        for (final String entry : mPreferences.getStringSet(String.format(PREF_LOG_DATA, mPrefIdentifier), new HashSet<>())) {
            try {
                mItems.add(restoreItem(entry));
            } catch (final Exception e) {
                Logger.get().e(TAG,"load() skip entry '"+entry+"'");
            }
        }

        mLastSave = System.currentTimeMillis();
        mChanged  = false;
    }

    /**
     * Flush list into preferences
     */
    protected void save(final boolean checkTime) {

        if (!mChanged)
            return;

        // With checkTime and a non-zero cache time, a write happens only after the cache time has
        // passed, e.g. last save 1000 and cache time 60000 writes only once the time exceeds
        // 61000. With checkTime false or cache time 0 it always writes.
        if (checkTime && mCacheTime != 0 && !(checkTime && mLastSave + mCacheTime < System.currentTimeMillis()))
            return;

        if (Logger.get().isEnabled())
            Logger.get().d(TAG,"save()");

        final Set<String> converted = new HashSet<>();

        for (final E item : mItems)
            converted.add(item.toString());

        mPreferences.edit().putStringSet(String.format(PREF_LOG_DATA, mPrefIdentifier), converted).apply();

        mLastSave = System.currentTimeMillis();
        mChanged  = false;
    }

    /**
     * Insert new item in log list
     * <ul>
     * <li>Max item size is reached<br/>The oldest item of list is removed</li>
     * <li>Check if object is candidate to removed</li>
     * </ul>
     */
    protected void insertAndCleanUp(final E item) {

        // Check if worth to remove one of the existing entries of this module
        for (int i = 0; i < mItems.size(); ) {
            // i only advances when nothing was removed, because a removal shifts the next item to
            // index i.
            if (canCleanUp(mItems.get(i)))
                mItems.remove(i);
            else
                i++;
        }

        // Check if max is reached (Remove the oldest)
        while (!mItems.isEmpty() && mItems.size() >= mMaxItems)
            mItems.remove(0);

        // Insert new item
        mItems.add(item);

        mChanged = true;
        save(true);
    }

}
