/*
 * Maps one row of the apirequestqueue SQLite table to an entry object, and builds the values used
 * to insert a new row. initItem wraps the caller's JSON input in an envelope that carries a format
 * version, an optional notification ordinal and the IMEI, and it stores the provider and receiver
 * classes by name. The private cursor constructor reverses this through safeExtract, which also
 * fills the version, notification and IMEI as side effects. Status codes follow an entry from
 * waiting for a location through sending to completion or error, and updateOnGps moves a waiting
 * entry to ready. RequestProvider and ResultReceiver are created by reflection for each entry to
 * produce the request and consume its result, and the provider also decides whether a row may be
 * cleaned up.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.belmeza.api.ApiUtils;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestQueueTable
{
    public  static final        String  TABLE                   = "apirequestqueue";
    public  static final        String  COLUMN_ID               = "_id";
    public  static final        String  COLUMN_INSERTED         = "inserted";
    public  static final        String  COLUMN_STATUS           = "status";
    public  static final        String  COLUMN_TRYING           = "trying";
    public  static final        String  COLUMN_COMPLETION       = "finalized";
    public  static final        String  COLUMN_INPUT_RAW        = "inputraw";
    public  static final        String  COLUMN_LOCATION         = "location";
    public  static final        String  COLUMN_REQUEST_PROVIDER = "rprovider";
    public  static final        String  COLUMN_RESULT_RECEIVER  = "resultrecv";

    public  static final        String  INPUT_KEY_ACTION_NOTIFY = "module_notification";
    public  static final        String  INPUT_KEY_VERSION       = "version";
    public  static final        String  INPUT_KEY_RAW_INPUT     = "input";
    public  static final        String  INPUT_KEY_IMEI          = "imei";

    /**
     * Envelope format written by initItem. Rows with a version above 1 carry their own IMEI, and
     * older rows get the IMEI fetched at read time.
     */
    public  static final        int     VERSION                 = 2;
    /**
     * Marks an entry that failed to load, through mVersion, and also stands for a missing
     * notification index; isValid treats any version not above zero as invalid.
     */
    public  static final        int     INVALID                 = -1;
    /**
     * The if not exists clause makes running this statement again harmless when the table already
     * exists. Every column except the id is not null, which is why initItem stores empty strings
     * instead of nulls for location and receiver.
     */
    public  static final        String  DATABASE_CREATE         =
                                        "create table if not exists " + TABLE +
                                        " (" +
                                        COLUMN_ID +                         " integer primary key autoincrement, " +
                                        COLUMN_INSERTED +                   " integer not null, " +
                                        COLUMN_STATUS +                     " integer not null, " +
                                        COLUMN_LOCATION +                   " text not null, " +
                                        COLUMN_INPUT_RAW +                  " text not null, " +
                                        COLUMN_REQUEST_PROVIDER +           " text not null, " +
                                        COLUMN_RESULT_RECEIVER +            " text not null, " +
                                        COLUMN_COMPLETION +                 " integer not null, " +
                                        COLUMN_TRYING +                     " integer not null " +
                                        ");";

    private                     long    mId;
    private                     long    mDateInserted;
    private                     long    mDateCompleted;
    private                     Status  mStatus;
    private                     int     mTrying;

    private                     JSONObject                              mInputRaw;
    private                     GpsPoint                                mLocation;
    private                     Class<? extends RequestProvider>        mRequestProvider;
    private                     Class<? extends ResultReceiver>         mResultReceiver;

    /**
     * Filled as a side effect of reading COLUMN_INPUT_RAW, not from a column of its own, and
     * forced to INVALID if any column fails to read.
     */
    private                     int                                     mVersion;
    /**
     * Stays null unless the stored ordinal lies within the range of ModuleIdentifiers values.
     */
    private                     ModuleIdentifiers                       mNotification;
    private                     String                                  mImei;

    /* Status */
    public enum Status
    {
        /**
         * These codes are what the status column stores. fromDB and fromValue match on these
         * numbers, not on ordinals, so changing one breaks reading existing rows.
         */
        STATUS_ERROR(-1),
        STATUS_LOCATION_REQUIRED(10),
        STATUS_READY(20),
        STATUS_SENDING(30),
        STATUS_COMPLETED(180);

        private final   int mStatus;

        Status(int status)
        {
            mStatus = status;
        }

        @SuppressWarnings("WeakerAccess")
        public int toDB()
        {
            return mStatus;
        }

        /**
         * Resolves the status column itself, so the cursor must be positioned on a row; an unknown
         * code throws instead of falling back to a default.
         */
        public static Status fromDB(Cursor cursor)
        {
            var value = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATUS));

            for(var status : Status.values())
                if (status.toDB() == value)
                    return status;

            throw new IllegalArgumentException("Wrong status value in DB: " + value);
        }

        public static Status fromValue(int value)
        {
            for(var status : Status.values())
                if (status.toDB() == value)
                    return status;

            throw new IllegalArgumentException("Wrong status value: " + value);
        }
    }

    /* Request Provider (Input) */

    public enum CleanUpStrategy { REMOVE, RETAIN }

    public interface RequestProvider
    {
        ApiProcessor.YfRequest produce(@NonNull ApiRequestQueueTable entry) throws Throwable;
        /**
         * Default cleanup removes invalid entries and completed ones, keeps error entries for 90
         * days after dateCompleted, and keeps everything else.
         */
        default CleanUpStrategy getCleanUpStrategy(@NonNull ApiRequestQueueTable entry)
        {
            if (!entry.isValid())
                return CleanUpStrategy.REMOVE;

            switch (entry.status())
            {
                case STATUS_COMPLETED:
                    // Completed entries -> clean up.
                    return CleanUpStrategy.REMOVE;

                case STATUS_ERROR:
                    // Error entries have 90 days to be investigated -> retain.
                    // Clean up the ones older than 90 days.
                    var inspectionPeriod = TimeUnit.DAYS.toMillis(90);
                    // Example: an error entry completed 30 days ago gives 30 days < 90 days, so
                    // RETAIN; one completed 100 days ago gives REMOVE.
                    return System.currentTimeMillis() - entry.dateCompleted() < inspectionPeriod
                        ? CleanUpStrategy.RETAIN
                        : CleanUpStrategy.REMOVE;

                default:
                    // Keep non-completed items.
                    return CleanUpStrategy.RETAIN;
            }
        }
    }

    /* Result Provider (Output) */

    public interface ResultReceiver
    {
        void    consume(@NonNull ApiRequestQueueTable entry, JSONObject apiResult, boolean suspendCurrentItem) throws Throwable;
        /**
         * The default ignores the failure and just returns true.
         */
        default boolean failed(@NonNull ApiRequestQueueTable entry, Throwable failure) throws Throwable { return true; }
    }

    /* Implementation */

    public static ApiRequestQueueTable getItem(Cursor cursor)
    {
        return new ApiRequestQueueTable(cursor);
    }

    /**
     * Reads only the wrapped caller input from the row's envelope, without building an entry. It
     * returns null when the input key is absent or JSON null, and it throws if the column text is
     * not a JSON object.
     */
    public static JSONObject getInputPayload(Cursor cursor) throws JSONException
    {
        var v1Payload = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INPUT_RAW)));

        if (v1Payload.isNull(INPUT_KEY_RAW_INPUT))
            return null;

        return v1Payload.getJSONObject(INPUT_KEY_RAW_INPUT);
    }

    /**
     * Reads one column and converts it to the type of the field it is assigned to; because the
     * cast is unchecked, a mismatched assignment fails only at run time. Any failure is logged
     * with the column name and rethrown, so the constructor can mark the entry invalid.
     */
    @SuppressWarnings("unchecked")
    private <T> T safeExtract(Cursor cursor, String column) throws Throwable
    {
        try
        {
            final var index = cursor.getColumnIndexOrThrow(column);

            switch (column)
            {
                case COLUMN_ID:
                    return (T) Long.valueOf(cursor.getLong(index));

                case COLUMN_INSERTED:
                    return (T) Long.valueOf(cursor.getLong(index));

                case COLUMN_COMPLETION:
                    return (T) Long.valueOf(cursor.getLong(index));

                case COLUMN_STATUS:
                    // Status.fromDB resolves its own column index, so index is not used here.
                    return (T) Status.fromDB(cursor);

                case COLUMN_TRYING:
                    return (T) Integer.valueOf(cursor.getInt(index));

                case COLUMN_INPUT_RAW:
                {
                    var input = new JSONObject(cursor.getString(index));
                    // Version, notification and IMEI are taken from the envelope here as side
                    // effects, so version(), imei() and getNotification() only mean something
                    // after this column has been read.
                    mVersion = input.getInt(INPUT_KEY_VERSION);

                    // A missing key yields INVALID, which fails the range check and leaves
                    // mNotification null. initItem leaves the key out when notification is null,
                    // because putting null removes the mapping.
                    var notificationIdx = input.optInt(INPUT_KEY_ACTION_NOTIFY, INVALID);
                    if (notificationIdx >= 0 && notificationIdx < ModuleIdentifiers.values().length)
                        mNotification = ModuleIdentifiers.values()[notificationIdx];

                    // Version 1 envelopes stored no IMEI, so the current one is fetched instead;
                    // from version 2 on, a missing imei key throws.
                    mImei = mVersion > 1 ? input.getString(INPUT_KEY_IMEI) : ApiUtils.fetchImei(null);

                    if (input.isNull(INPUT_KEY_RAW_INPUT))
                        return null;

                    return (T) input.getJSONObject(INPUT_KEY_RAW_INPUT);
                }

                case COLUMN_LOCATION:
                {
                    var location = cursor.getString(index);
                    // initItem stores an empty string until a fix arrives, and an empty string
                    // maps to a default GpsPoint.
                    return location.isEmpty() ? (T) new GpsPoint() : (T) new GpsPoint(location);
                }

                case COLUMN_REQUEST_PROVIDER:
                    // Throws ClassNotFoundException if the stored class name no longer resolves,
                    // which makes the whole entry invalid.
                    return (T) Class.forName(cursor.getString(index));

                case COLUMN_RESULT_RECEIVER:
                {
                    var receiver = cursor.getString(index);
                    // An empty string is how initItem records a missing receiver, so it comes back
                    // as null.
                    return receiver.isEmpty() ? null : (T) Class.forName(receiver);
                }
            }

            throw new IllegalStateException("Unknown column " + column);
        }
        catch(Throwable th)
        {
            Logger.get().e("APISafeQueue", "Read failed on column " + column, th);
            throw th;
        }
    }

    /**
     * Field reads run in this order and stop at the first failure. Fields read before the failure
     * keep their values, the rest keep their defaults, and mVersion is forced to INVALID so that
     * isValid reports false.
     */
    private ApiRequestQueueTable(Cursor cursor)
    {
        try
        {
            mNotification   = null;
            mId             = safeExtract(cursor, COLUMN_ID);
            mDateInserted   = safeExtract(cursor, COLUMN_INSERTED);
            mDateCompleted  = safeExtract(cursor, COLUMN_COMPLETION);
            mInputRaw       = safeExtract(cursor, COLUMN_INPUT_RAW);
            mLocation       = safeExtract(cursor, COLUMN_LOCATION);
            mRequestProvider= safeExtract(cursor, COLUMN_REQUEST_PROVIDER);
            mResultReceiver = safeExtract(cursor, COLUMN_RESULT_RECEIVER);
            mTrying         = safeExtract(cursor, COLUMN_TRYING);
            mStatus         = safeExtract(cursor, COLUMN_STATUS);
        }
        catch (Throwable ignored)
        {
            mVersion = INVALID;
        }
    }

    /**
     * Builds the insert values for a new row. The input is wrapped in a version 2 envelope with
     * the current IMEI, the try count and completion time start at zero, and the status starts as
     * STATUS_LOCATION_REQUIRED when needsLocation is set, otherwise as STATUS_READY.
     * requestProvider must not be null, since its name is read directly.
     */
    public static ContentValues initItem(JSONObject input,
                                         Class<? extends RequestProvider> requestProvider,
                                         Class<? extends ResultReceiver> resultReceiver,
                                         ModuleIdentifiers notification,
                                         boolean needsLocation)
    throws JSONException
    {
        var query = new ContentValues();

        query.put(COLUMN_INPUT_RAW,         new JSONObject()
            .put(INPUT_KEY_VERSION,         VERSION)
            .put(INPUT_KEY_ACTION_NOTIFY,   notification == null ? null : notification.ordinal())
            .put(INPUT_KEY_IMEI,            ApiUtils.fetchImei(null))
            .put(INPUT_KEY_RAW_INPUT,       input)
            .toString());
        query.put(COLUMN_LOCATION,          "");
        query.put(COLUMN_REQUEST_PROVIDER,  requestProvider.getName());
        query.put(COLUMN_RESULT_RECEIVER,   resultReceiver != null ? resultReceiver.getName() : "");
        query.put(COLUMN_INSERTED,          System.currentTimeMillis());
        query.put(COLUMN_COMPLETION,        0L);
        query.put(COLUMN_TRYING,            0);
        query.put(COLUMN_STATUS,            needsLocation ? Status.STATUS_LOCATION_REQUIRED.toDB() : Status.STATUS_READY.toDB());

        return query;
    }

    public long id()
    {
        return mId;
    }
    public long dateInserted()
    {
        return mDateInserted;
    }
    public long dateCompleted()
    {
        return mDateCompleted;
    }
    public Status status()
    {
        return mStatus;
    }
    public int trying()
    {
        return mTrying;
    }
    public JSONObject inputRaw()
    {
        return mInputRaw;
    }
    public GpsPoint location()
    {
        return mLocation;
    }
    /**
     * Creates a new instance on every call through the no-argument constructor; the class must
     * have an accessible one, or a ReflectiveOperationException is thrown.
     */
    public RequestProvider newRequestProvider() throws ReflectiveOperationException
    {
        return mRequestProvider.getDeclaredConstructor()
                               .newInstance();
    }
    /**
     * Returns null when no receiver was stored, so callers must check before consuming.
     */
    public ResultReceiver newResultReceiver() throws ReflectiveOperationException
    {
        return mResultReceiver == null ? null : mResultReceiver.getDeclaredConstructor()
                               .newInstance();
    }
    public String imei()
    {
        return mImei;
    }
    public int version()
    {
        return mVersion;
    }

    /**
     * True only when the row loaded completely and its envelope version is positive.
     */
    public boolean isValid()
    {
        return mVersion > 0;
    }

    /**
     * Changes only this object; nothing is written to the table here.
     */
    public void updateOnGps(GpsPoint point)
    {
        mLocation = point;
        mStatus   = Status.STATUS_READY;
    }

    public ModuleIdentifiers getNotification()
    {
        return mNotification;
    }

    @Override
    public String toString()
    {
        return "ApiRequestQueueTable{" +
                "mTrying=" + mTrying +
                ", mStatus=" + mStatus +
                '}';
    }
}
