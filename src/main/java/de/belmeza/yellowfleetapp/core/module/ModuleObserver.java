/*
 * Base class for module data sources that hold a title, value and info text and publish changes as
 * local broadcasts. Subclasses implement init, start, stop and update and report results through
 * set and setTitle. Those methods broadcast only the fields that actually changed, tagged with the
 * observer's request code. Receivers unpack such a broadcast with Data. DatabaseContentObserver
 * lets a content change trigger a non-forced update on the owning observer.
 */
package de.belmeza.yellowfleetapp.core.module;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;

import de.belmeza.lib.common.virtual.CoreUtils;
import de.belmeza.yellowfleetapp.core.base.LocalBroadcaster;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;

public abstract class ModuleObserver extends LocalBroadcaster {

    protected static final String TAG = "ModuleManager-Observer";

    public static final String ACTION_MODULE_OBSERVER_DATA_CHANGED = "action_module_observer_data_changed";
    public static final String TAG_REQUEST_CODE = "request_code";
    public static final String TAG_TITLE = "title";
    public static final String TAG_VALUE = "value";
    public static final String TAG_INFO = "info";

    protected DatabaseContentObserver mContentObserver;

    /**
     * Identifies this observer in every broadcast; 0 is what Data treats as invalid, so observers
     * built with the no-argument constructor send broadcasts that fail isValid.
     */
    private final long mRequestCode;
    protected String mTitle;
    protected String mValue;
    protected String mInfo;


    public ModuleObserver() {
        this(0L);
    }

    public ModuleObserver(final long requestCode) {
        mRequestCode = requestCode;

        // Starting from empty strings keeps the equals checks in set and setTitle free of nulls.
        mTitle = "";
        mValue = "";
        mInfo = "";

        mContentObserver = null;

        // init runs inside the base constructor, before any subclass field initializers have run,
        // so it must not rely on them.
        init();
    }

    protected abstract void init();

    public abstract void start();

    public abstract void stop();

    public abstract void update(final boolean forced);

    /**
     * A null argument leaves that field untouched. Example: with value "5" stored, set("5", "low",
     * false) broadcasts only info. With force set, both current values are sent even if nothing
     * changed. Nothing is sent when the bundle stays empty.
     */
    protected void set(final String value, final String info, final boolean force) {
        final Bundle broadcast = new Bundle();

        if (value != null && !mValue.equals(value)) {
            mValue = value;
            broadcast.putString(TAG_VALUE, value);
        }

        if (info != null && !mInfo.equals(info)) {
            mInfo = info;
            broadcast.putString(TAG_INFO, info);
        }

        if (force) {
            broadcast.putString(TAG_VALUE, mValue);
            broadcast.putString(TAG_INFO, mInfo);
        }

        if (!broadcast.isEmpty()) {
            broadcast.putLong(TAG_REQUEST_CODE, mRequestCode);
            sendBroadcast(ACTION_MODULE_OBSERVER_DATA_CHANGED, broadcast);
        }
    }

    /**
     * Same change-or-force rule as set, applied to the title alone.
     */
    protected void setTitle(final String title, final boolean force) {
        final Bundle broadcast = new Bundle();

        if (title != null && !mTitle.equals(title)) {
            mTitle = title;
            broadcast.putString(TAG_TITLE, title);
        }

        if (force) {
            broadcast.putString(TAG_TITLE, mTitle);
        }

        if (!broadcast.isEmpty()) {
            broadcast.putLong(TAG_REQUEST_CODE, mRequestCode);
            sendBroadcast(ACTION_MODULE_OBSERVER_DATA_CHANGED, broadcast);
        }
    }

    public String getTitle() { return mTitle; }

    public String getValue() { return mValue; }

    public String getInfo() { return mInfo; }

    public long getRequestCode() { return mRequestCode; }

    /**
     * Construction failures are logged and turn into a null return, so callers must check the
     * result.
     */
    public static ModuleObserver create(Class<? extends ModuleObserver> observer) {
        try {
            return CoreUtils.constructSuperInstance(observer, ModuleObserver.class);
        } catch (Exception e) {
            Logger.get().e(TAG, "create()", e);
        }

        return null;
    }


    public static class Data {
        public long RequestCode = 0L;
        public String Title = null;
        public String Value = null;
        public String Info = null;

        /**
         * A null bundle leaves all defaults, giving request code 0 and null texts. Keys missing
         * from the bundle also stay null, which tells a receiver which fields this broadcast
         * changed.
         */
        public Data(final Bundle data) {
            if (data != null) {
                RequestCode = data.getLong(ModuleObserver.TAG_REQUEST_CODE, 0L);
                Title = data.getString(ModuleObserver.TAG_TITLE, null);
                Value = data.getString(ModuleObserver.TAG_VALUE, null);
                Info = data.getString(ModuleObserver.TAG_INFO, null);
            }
        }

        public boolean isValid() {
            return RequestCode != 0L;
        }
    }


    /**
     * Inner class so that onChange can call the enclosing observer's update; it runs on the
     * handler given to the constructor.
     */
    public class DatabaseContentObserver extends ContentObserver {
        public DatabaseContentObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            Logger.get().d(TAG, "onChange("+ selfChange +")");
            update(false);
        }
    }


    /** Erfasst die Titel unter denen die Daten der entsprechenden Messwerte eingetragen werden sollen
     * @return  Besetzte {@code List<String>} mit den Titeln, die gefüllt werden sollen
     */
    protected ArrayList<String> getMeasurementTitles() { return new ArrayList<>(); }

    /** Erfasst die Werte der jeweiligen Messwerte
     * @return  Besetzte {@code List<String>} mit den Werten, die angezeigt werden sollen
     */
    protected ArrayList<String> getMeasurementValues() { return new ArrayList<>(); }

    /** Erfasst die zusätzlichen Hinweise der jeweiligen Messwerte
     * @return  Besetzte {@code List<String>} mit den Hinweisen, die angezeigt werden sollen
     */
    protected ArrayList<String> getMeasurementInfos() { return new ArrayList<>(); }

    /** Erfasst sämtliche Textansichten des entsprechenden Modul-Monitors
     * @param titles    Erhält die Liste der Titel-Texte
     * @param values    Erhält die Liste der Werte-Texte
     * @param infos     Erhält die Liste der Hinweis-Texte
     */
    public void getMeasurementTexts(final ArrayList<String> titles, final ArrayList<String> values, final ArrayList<String> infos) {
        // Each list is merged without duplicates and a null list is skipped, so several observers
        // can fill the same lists in turn.
        if (titles != null) { for (String title: getMeasurementTitles()) { if (!titles.contains(title)) titles.add(title); } }
        if (values != null) { for (String title: getMeasurementValues()) { if (!values.contains(title)) values.add(title); } }
        if (infos != null)  { for (String title: getMeasurementInfos())  { if (!infos.contains(title)) infos.add(title);  } }
    }
}
