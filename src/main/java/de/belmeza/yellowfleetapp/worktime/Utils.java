/*
 * Static helpers shared by the working-time screens. A booking is written into the SafeQueue as
 * one JSON input row per person, under the BookingRequest provider. BookingRequest later turns
 * each row into the POST to the portal and decides how long the row is kept. The same rows, read
 * back by queryBookings and wrapped as HistoryEntry, serve as the history, the running and failed
 * lists, and the source of lastBookingsOf. Portal device properties come in through CarProperties
 * futures, the double-booking answer is kept in the default SharedPreferences, and the dialogs
 * report back through BiConsumer callbacks that receive the fragment.
 */
package de.belmeza.yellowfleetapp.worktime;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.api.SafeQueue;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.MessageQueueObserver;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.database.WorktimeV3HistoryTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.ApiRequestQueueProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.worktime.model.OnlineLastBooking;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common helpers of the working-time module (v3/v4): the booking queue (bookings go through the
 * {@link SafeQueue} as rows of {@link BookingRequest}), its history, the portal settings for
 * bookings, the double-booking question and the navigation between the module's fragments.
 */
public class Utils
{
    private static final String TAG = "WorkingTime_Utils";

    /** Preference prefix of the stored double-booking decision, followed by the person key. */
    private static final String PREF_DOUBLE_BOOKING = Utils.class.getName() + ".double.booking.";

    /** Bookings older than this are not taken into account for the recently used activities. */
    private static final long RECENT_PERIOD = TimeUnit.DAYS.toMillis(30);

    /** Sent and failed bookings stay this long in the queue, as the booking history. */
    private static final long HISTORY_PERIOD = TimeUnit.DAYS.toMillis(90);

    /** Keys of the booking input stored in the request queue (see {@link BookingRequest}). */
    static final String IN_PERSON           = "person";
    static final String IN_PERSON_NAME      = "person_name";
    static final String IN_ACTIVITY         = "activity";
    static final String IN_ACTIVITY_NAME    = "activity_name";
    static final String IN_COLOR            = "color";
    static final String IN_COSTCENTER       = "costcenter";
    static final String IN_COSTCENTER_NAME  = "costcenter_name";
    /**
     * Booking time in ms since the epoch. All persons of one sendBookingApiRequest call get the
     * same value.
     */
    static final String IN_TIME             = "time";
    /**
     * Sent as the request's attendance flag. A row without it counts as false.
     */
    static final String IN_ATTENDANCE       = "attendance";
    /** Rows taken over from the legacy history table carry only its row id. */
    static final String IN_LEGACY_ID        = "legacy_id";

    private Utils() {}

    // ____________________________________________________________________________________________
    // Types

    /**
     * Whether a booking without cost center is offered. The portal sets it through the device
     * property {@code work_time_options}: 0 (or missing) leaves it to the user's setting, 1 always
     * offers it, 2 never does.
     */
    public enum WithoutCCState
    {
        CUSTOM,
        ALWAYS_ON,
        ALWAYS_OFF;

        /**
         * Example: 1 gives ALWAYS_ON and 2 gives ALWAYS_OFF; 0, 3 or a negative value give CUSTOM.
         */
        static WithoutCCState fromPortal(int value)
        {
            switch (value)
            {
                case 1:  return ALWAYS_ON;
                case 2:  return ALWAYS_OFF;
                default: return CUSTOM;
            }
        }
    }

    /**
     * The stored answer of a person to the double-booking question, when the person asked not to
     * be asked again. UNKNOWN: no answer is stored, the question is shown.
     */
    public enum DoNotShowDriverDlg
    {
        UNKNOWN,
        BOOK,
        DO_NOT_BOOK
    }

    /**
     * The local booking state of persons: the most recent booking as (cost-center id, activity id),
     * both null without a booking, and the recently used activities with their share of the
     * recent bookings (0..1), keyed by activity id.
     */
    public static class LastBookings
    {
        /**
         * The pair (cost-center id, activity id). Either part is null when the booking had none,
         * but the pair itself is never null.
         */
        private final Pair<String, String> mLastBooking;
        /**
         * Each activity's share of the counted recent bookings. The shares add up to about 1,
         * unless the map is empty.
         */
        private final Map<String, Float>   mRecentlyActivities;

        LastBookings(@NonNull Pair<String, String> lastBooking, @NonNull Map<String, Float> recentlyActivities)
        {
            mLastBooking = lastBooking;
            mRecentlyActivities = recentlyActivities;
        }

        public Pair<String, String> lastBooking()
        {
            return mLastBooking;
        }

        public Map<String, Float> recentlyActivities()
        {
            return mRecentlyActivities;
        }
    }

    /**
     * Produces the portal request of one queued booking. The row's input holds the values written
     * by {@link #sendBookingApiRequest}; the location is the one the queue fetched for the row.
     */
    public static class BookingRequest implements ApiRequestQueueTable.RequestProvider
    {
        @Override
        public ApiProcessor.YfRequest produce(@NonNull ApiRequestQueueTable entry) throws Throwable
        {
            // Throws when the row has no input, and getString throws a JSONException for a missing
            // person or activity. The timestamp is ISO-8601 text in UTC, and a row without a time
            // uses its insert time.
            final JSONObject in = Objects.requireNonNull(entry.inputRaw());
            // The same shape as the portal's last booking (see OnlineLastBooking): the activity and
            // the cost center as objects with their id, no cost center as null.
            final JSONObject body = new JSONObject()
                    .put("person", in.getString(IN_PERSON))
                    .put("activity", new JSONObject().put("id", in.getString(IN_ACTIVITY)).put("name", in.optString(IN_ACTIVITY_NAME)))
                    .put("costcenter", in.optString(IN_COSTCENTER).isEmpty() ? JSONObject.NULL
                                                                              : new JSONObject().put("id", in.getString(IN_COSTCENTER)).put("name", in.optString(IN_COSTCENTER_NAME)))
                    .put("timestamp", Instant.ofEpochMilli(in.optLong(IN_TIME, entry.dateInserted())).toString())
                    .put("attendance", in.optBoolean(IN_ATTENDANCE));

            // A location of exactly 0/0 is taken as no location, and the request then carries no
            // coordinates.
            final GpsPoint location = entry.location();
            if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0))
                body.put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude());

            // A POST to the booking command with the body as content, with a 30-second connection
            // timeout and a 30-second read timeout.
            return ApiProcessor.request(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.BOOKING)
                                                                   .setMethod(ApiRequest.Method.POST)
                                                                   .setContent(body))
                                                .hostAsync())
                               .setConnectionTimeout(30, TimeUnit.SECONDS)
                               .setReadTimeout(30, TimeUnit.SECONDS);
        }

        /**
         * The rows are the booking history (and the source of the last bookings): sent and failed
         * bookings stay 90 days after they were finished, unreadable rows go at once.
         */
        @Override
        public ApiRequestQueueTable.CleanUpStrategy getCleanUpStrategy(@NonNull ApiRequestQueueTable entry)
        {
            // Rows whose data can't be read are removed at once, whatever their status.
            if (!entry.isValid())
                return ApiRequestQueueTable.CleanUpStrategy.REMOVE;

            // Only finished rows age out, counted from their completion. Example: a row completed
            // 91 days ago is removed, one completed 89 days ago is kept. Rows still waiting or
            // sending are always kept.
            if ((entry.status() == ApiRequestQueueTable.Status.STATUS_COMPLETED || entry.status() == ApiRequestQueueTable.Status.STATUS_ERROR)
                && System.currentTimeMillis() - entry.dateCompleted() >= HISTORY_PERIOD)
                return ApiRequestQueueTable.CleanUpStrategy.REMOVE;

            return ApiRequestQueueTable.CleanUpStrategy.RETAIN;
        }
    }

    /**
     * One queued booking of one person, read from a request-queue row of {@link BookingRequest}.
     * Rows taken over from the legacy history table ({@link #fetchLegacy()}) get their names from
     * {@link #fetchMissingDataFromLegacy(Map)}.
     */
    public static class HistoryEntry implements Parcelable
    {
        private final long                        mDbRow;
        private final long                        mInsertTime;
        private final ApiRequestQueueTable.Status mStatus;
        /**
         * Location as GPS text, empty when there is none; location() parses it back.
         */
        private final String                      mLocation;
        /**
         * Row id in the legacy history table, or -1 for a booking made through the queue.
         */
        private final long                        mLegacyEntryID;
        /**
         * These fields are not final because takeLegacy fills them in later.
         */
        private       String                      mPerson;
        private       String                      mPersonName;
        private       String                      mActivity;
        private       String                      mActivityName;
        private       String                      mCostCenter;
        private       String                      mCcName;
        private       int                         mColor;
        private       boolean                     mFetchLegacy;
        /**
         * The claim flag behind canBeEat. An AtomicBoolean, so groups testing at the same time see
         * exactly one winner.
         */
        private final AtomicBoolean               mEaten = new AtomicBoolean(false);

        public HistoryEntry(@NonNull ApiRequestQueueTable row)
        {
            // Missing input gives empty strings and defaults instead of failing, so broken rows
            // can still be listed.
            final JSONObject in = row.inputRaw() == null ? new JSONObject() : row.inputRaw();
            final GpsPoint location = row.location();

            mDbRow         = row.id();
            // The booking time the user chose takes precedence over the time the row was stored.
            mInsertTime    = in.optLong(IN_TIME, row.dateInserted());
            // A row without a status is shown as failed.
            mStatus        = row.status() == null ? ApiRequestQueueTable.Status.STATUS_ERROR : row.status();
            mLocation      = location == null ? "" : location.toGpsString();
            mLegacyEntryID = in.optLong(IN_LEGACY_ID, -1);
            mPerson        = in.optString(IN_PERSON);
            mPersonName    = in.optString(IN_PERSON_NAME);
            mActivity      = in.optString(IN_ACTIVITY);
            mActivityName  = in.optString(IN_ACTIVITY_NAME);
            mCostCenter    = in.optString(IN_COSTCENTER);
            mCcName        = in.optString(IN_COSTCENTER_NAME);
            mColor         = in.optInt(IN_COLOR, 0);
            // a legacy row without its names
            mFetchLegacy   = mLegacyEntryID >= 0 && mActivityName.isEmpty();
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. A new field must be
         * added to both methods at the same place.
         */
        protected HistoryEntry(Parcel in)
        {
            mDbRow         = in.readLong();
            mInsertTime    = in.readLong();
            mStatus        = ApiRequestQueueTable.Status.fromValue(in.readInt());
            mLocation      = in.readString();
            mLegacyEntryID = in.readLong();
            mPerson        = in.readString();
            mPersonName    = in.readString();
            mActivity      = in.readString();
            mActivityName  = in.readString();
            mCostCenter    = in.readString();
            mCcName        = in.readString();
            mColor         = in.readInt();
            mFetchLegacy   = in.readInt() != 0;
            mEaten.set(in.readInt() != 0);
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags)
        {
            dest.writeLong(mDbRow);
            dest.writeLong(mInsertTime);
            // The status goes into the parcel as its database number and comes back through
            // fromValue.
            dest.writeInt(mStatus.toDB());
            dest.writeString(mLocation);
            dest.writeLong(mLegacyEntryID);
            dest.writeString(mPerson);
            dest.writeString(mPersonName);
            dest.writeString(mActivity);
            dest.writeString(mActivityName);
            dest.writeString(mCostCenter);
            dest.writeString(mCcName);
            dest.writeInt(mColor);
            dest.writeInt(mFetchLegacy ? 1 : 0);
            // The claim flag is written too, so a claimed entry stays claimed after it is
            // restored.
            dest.writeInt(mEaten.get() ? 1 : 0);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Creator<HistoryEntry> CREATOR = new Creator<HistoryEntry>()
        {
            @Override
            public HistoryEntry createFromParcel(Parcel in)
            {
                return new HistoryEntry(in);
            }

            @Override
            public HistoryEntry[] newArray(int size)
            {
                return new HistoryEntry[size];
            }
        };

        /** Completes a legacy entry by its row of the legacy history table. */
        private void takeLegacy(@NonNull WorktimeV3HistoryTable legacy)
        {
            // Fills only empty values, except the activity name, which always comes from the
            // legacy row. Clearing mFetchLegacy marks the entry as complete.
            if (mPerson.isEmpty())      mPerson = legacy.personKey;
            if (mPersonName.isEmpty())  mPersonName = legacy.personName;
            if (mActivity.isEmpty())    mActivity = legacy.activityId;
            mActivityName = legacy.activityName;
            if (mCostCenter.isEmpty())  mCostCenter = legacy.costcenterId == null ? "" : legacy.costcenterId;
            if (mCcName.isEmpty())      mCcName = legacy.costcenterName == null ? "" : legacy.costcenterName;
            mFetchLegacy = false;
        }

        public long dbRow()                              { return mDbRow; }
        public long insertTime()                         { return mInsertTime; }
        public ApiRequestQueueTable.Status status()      { return mStatus; }
        public String person()                           { return mPerson; }
        public String personName()                       { return mPersonName; }
        public String activity()                         { return mActivity; }
        public String activityName()                     { return mActivityName; }
        /** The cost-center id, empty for a booking without cost center. */
        public String costCenter()                       { return mCostCenter; }
        public String ccName()                           { return mCcName; }
        public int color()                               { return mColor; }
        public boolean fetchLegacy()                     { return mFetchLegacy; }
        public long legacyEntryID()                      { return mLegacyEntryID; }

        public GpsPoint location()
        {
            // Builds a new GpsPoint on every call; empty text gives the default point.
            return mLocation == null || mLocation.isEmpty() ? new GpsPoint() : new GpsPoint(mLocation);
        }

        /** True once a group took this entry (see {@link #canBeEat()}). */
        public boolean eaten()
        {
            return mEaten.get();
        }

        /**
         * Takes the entry for the calling group: true only for the first caller, so an entry ends
         * up in one group only, even when groups test it at the same time.
         */
        public boolean canBeEat()
        {
            // Example: two groups call this on the same entry. compareAndSet lets the first caller
            // turn false into true and get true; the second finds true and gets false.
            return mEaten.compareAndSet(false, true);
        }

        @NonNull
        @Override
        public String toString()
        {
            return "HistoryEntry[row=" + mDbRow + ", person=" + mPerson + ", activity=" + mActivity + ", cc=" + mCostCenter + ", status=" + mStatus + "]";
        }
    }

    // ____________________________________________________________________________________________
    // Booking queue

    /**
     * Queues one booking per person and waits until the rows are stored. The queue sends them with
     * the current location, and the work-time notification follows each row until it completes.
     *
     * @param bookingTime time of the booking in ms, 0 for now
     */
    public static void sendBookingApiRequest(@NonNull List<Driver.Storage> persons, @NonNull String activityId, String activityName,
                                             @Nullable String costCenterId, @Nullable String costCenterName, int color,
                                             long bookingTime, boolean attendance) throws Throwable
    {
        if (persons.isEmpty())
            throw new IllegalArgumentException("No person to book for");

        // One timestamp for all persons, so their bookings carry the same time. 0 or a negative
        // value means now.
        final long time = bookingTime > 0 ? bookingTime : System.currentTimeMillis();
        final String message = YellowFleetApp.getAppContext().getString(R.string.booking_not_possible);

        for (final Driver.Storage person : persons)
        {
            // Null names become empty strings, which HistoryEntry treats as missing. An empty
            // cost-center id becomes a JSON null in BookingRequest.
            final JSONObject input = new JSONObject()
                    .put(IN_PERSON, person.Key)
                    .put(IN_PERSON_NAME, person.Name == null ? "" : person.Name)
                    .put(IN_ACTIVITY, activityId)
                    .put(IN_ACTIVITY_NAME, activityName == null ? "" : activityName)
                    .put(IN_COLOR, color)
                    .put(IN_COSTCENTER, costCenterId == null ? "" : costCenterId)
                    .put(IN_COSTCENTER_NAME, costCenterName == null ? "" : costCenterName)
                    .put(IN_TIME, time)
                    .put(IN_ATTENDANCE, attendance);

            // get() blocks until the row is stored and returns its row id. A failure is thrown out
            // of this method, and the persons after it are then not queued.
            final long row = SafeQueue.add(ChainableFuture.completedFuture(input), BookingRequest.class, null,
                                           ModuleIdentifiers.WORK_TIME, true, true).get();

            // The selection "_id = ?" with the new row id limits the watch to this one row. The
            // completed status is passed as its database number.
            MessageQueueObserver.make(ModuleIdentifiers.WORK_TIME, message, ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND),
                                      "_id = ?", new String[]{String.valueOf(row)},
                                      ApiRequestQueueTable.Status.STATUS_COMPLETED.toDB());
        }
    }

    /** Queues a failed booking once more; without a location it waits for a new fix. */
    public static ChainableFuture<Void> reSend(long dbRow, boolean locationRequired)
    {
        // A failure is also logged, together with the row id.
        return SafeQueue.onceMore(dbRow, locationRequired, true)
                        .whenCompleteAsync(Logger.onFailedResult(TAG, "reSend(" + dbRow + ")"));
    }

    /** Removes a failed booking from the queue. */
    public static ChainableFuture<Void> deleteFailed(long dbRow)
    {
        return SafeQueue.deleteFailed(dbRow)
                        .whenCompleteAsync(Logger.onFailedResult(TAG, "deleteFailed(" + dbRow + ")"));
    }

    /**
     * The bookings of this device that are not sent yet: first those waiting for a location fix,
     * second those ready to be sent or being sent.
     */
    public static Pair<List<ApiRequestQueueTable>, List<ApiRequestQueueTable>> fetchRunning()
    {
        final List<ApiRequestQueueTable> waiting = new ArrayList<>();
        final List<ApiRequestQueueTable> sending = new ArrayList<>();

        // Completed and failed rows are left out; the statuses are compared by their database
        // numbers.
        for (final ApiRequestQueueTable row : queryBookings("status IN (?,?,?)", new String[]{
                String.valueOf(ApiRequestQueueTable.Status.STATUS_LOCATION_REQUIRED.toDB()),
                String.valueOf(ApiRequestQueueTable.Status.STATUS_READY.toDB()),
                String.valueOf(ApiRequestQueueTable.Status.STATUS_SENDING.toDB())}))
        {
            if (row.status() == ApiRequestQueueTable.Status.STATUS_LOCATION_REQUIRED)
                waiting.add(row);
            else
                sending.add(row);
        }

        // Both lists keep the newest-first order from queryBookings.
        return Pair.create(waiting, sending);
    }

    /**
     * The local booking state of the given persons, from the queued bookings of this device.
     */
    public static ChainableFuture<LastBookings> lastBookingsFor(@NonNull Collection<String> personKeys)
    {
        // Reads all booking rows of the device away from the calling thread. The current time is
        // taken once, so every row is judged against the same now.
        return ChainableFuture.produceAsync(() -> lastBookingsOf(queryBookings(null, null), personKeys, System.currentTimeMillis()));
    }

    /**
     * Rows are the queued bookings, newest first. The last booking is the newest of the persons;
     * each recently used activity gets its share of the persons' bookings of the last 30 days.
     */
    static LastBookings lastBookingsOf(@NonNull List<ApiRequestQueueTable> rows, @NonNull Collection<String> personKeys, long now)
    {
        // Example with persons {A}, rows newest first: A/X 1 day old, B/Y, A/X 10 days, A/Z 20
        // days, A/W 40 days. The last booking comes from the first A row (X). Usage counts X twice
        // and Z once; W is too old and B is another person. counted is therefore 3, and the shares
        // are X 0.67 and Z 0.33.
        Pair<String, String> last = null;
        final Map<String, Float> usage = new HashMap<>();
        int counted = 0;

        for (final ApiRequestQueueTable row : rows)
        {
            final HistoryEntry entry = new HistoryEntry(row);
            // Failed bookings count neither as the last booking nor as recent use. Rows with any
            // other status count, including unsent ones.
            if (!personKeys.contains(entry.person()) || entry.status() == ApiRequestQueueTable.Status.STATUS_ERROR)
                continue;

            // Rows are newest first, so the first matching row is the last booking. Its activity
            // may be empty, which becomes null.
            if (last == null)
                last = Pair.create(entry.costCenter().isEmpty() ? null : entry.costCenter(), entry.activity().isEmpty() ? null : entry.activity());

            // Age is measured from the booking time, and exactly 30 days still counts. Rows
            // without an activity add nothing.
            if (now - entry.insertTime() <= RECENT_PERIOD && !entry.activity().isEmpty())
            {
                final Float count = usage.get(entry.activity());
                usage.put(entry.activity(), count == null ? 1f : count + 1f);
                counted++;
            }
        }

        // When counted is 0 the map is empty, so no division by zero takes place.
        for (final Map.Entry<String, Float> e : usage.entrySet())
            e.setValue(e.getValue() / counted);

        // Without any matching row the last booking is (null, null), never null itself.
        return new LastBookings(last == null ? Pair.create(null, null) : last, usage);
    }

    /** Queued booking rows of this device, newest first. */
    private static List<ApiRequestQueueTable> queryBookings(@Nullable String selection, @Nullable String[] args)
    {
        // The provider class name is always the first argument, for "rprovider = ?". The caller's
        // arguments follow in the order of their placeholders.
        final List<String> arguments = new ArrayList<>();
        arguments.add(BookingRequest.class.getName());
        if (args != null)
            Collections.addAll(arguments, args);

        final List<ApiRequestQueueTable> rows = new ArrayList<>();
        // The device filter runs on each row in Java, not in the query. Rows of another imei and
        // unreadable rows are skipped.
        final String imei = ApiUtils.fetchImei(null);

        // query may return null, which the check below handles. try-with-resources closes the
        // cursor and does nothing for a null resource.
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND), null,
                "rprovider = ?" + (selection == null ? "" : " AND " + selection), arguments.toArray(new String[0]), "inserted DESC"))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    final ApiRequestQueueTable row = ApiRequestQueueTable.getItem(cursor);
                    if (row.isValid() && Objects.equals(row.imei(), imei))
                        rows.add(row);
                }
                while (cursor.moveToNext());
            }
        }

        return rows;
    }

    /**
     * Completes legacy entries (keyed by their legacy row id) from the legacy history table. Entries
     * whose row is missing keep {@link HistoryEntry#fetchLegacy()}.
     */
    public static void fetchMissingDataFromLegacy(@NonNull Map<Long, HistoryEntry> entries)
    {
        if (entries.isEmpty())
            return;

        // One placeholder per id. Example: three entries give "IN (?,?,?)" with the three ids as
        // arguments. The argument order follows the map's key order, which does not matter for IN.
        final StringBuilder in = new StringBuilder();
        final String[] args = new String[entries.size()];
        int i = 0;
        for (final Long id : entries.keySet())
        {
            in.append(i == 0 ? "?" : ",?");
            args[i++] = String.valueOf(id);
        }

        final SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase();
        try (Cursor cursor = db.query(WorktimeV3HistoryTable.TABLE, null, WorktimeV3HistoryTable.COLUMN_ID + " IN (" + in + ")", args, null, null, null))
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    final WorktimeV3HistoryTable legacy = WorktimeV3HistoryTable.getItem(cursor);
                    // Each legacy row is matched by its id back to its entry. Entries without a
                    // row keep fetchLegacy true.
                    final HistoryEntry entry = entries.get(legacy.id);
                    if (entry != null)
                        entry.takeLegacy(legacy);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Throwable e)
        {
            // A failure is only logged; the entries filled in so far keep their data.
            Logger.get().e(TAG, "fetchMissingDataFromLegacy()", e);
        }
    }

    // ____________________________________________________________________________________________
    // Portal settings

    /** Whether bookings without cost center are offered; fails with NotAvailableError without the property. */
    public static ChainableFuture<WithoutCCState> bookWithoutCostCenter(@NonNull ApiUtils.CacheDefines cache)
    {
        // Reads the one requested key from the property map and maps its number through
        // fromPortal.
        return CarProperties.acquire(cache, CarProperties.Property.WORK_TIME_BOOK_WITHOUT_CC)
                            .thenApplyAsync(map -> WithoutCCState.fromPortal(Objects.requireNonNull(map.get(CarProperties.Property.WORK_TIME_BOOK_WITHOUT_CC)).asInt()));
    }

    /** Whether persons may create their own cost centers; fails with NotAvailableError without the property. */
    public static ChainableFuture<Boolean> createCustomCc(@NonNull ApiUtils.CacheDefines cache)
    {
        // Any non-zero value allows persons to create their own cost centers.
        return CarProperties.acquire(cache, CarProperties.Property.WORK_TIME_CREATE_CC)
                            .thenApplyAsync(map -> Objects.requireNonNull(map.get(CarProperties.Property.WORK_TIME_CREATE_CC)).asInt() != 0);
    }

    /**
     * Whether only known persons may book. Blocks: call it off the main thread. A missing property
     * means no strict mode; any other failure counts as strict.
     */
    public static boolean retrieveStrictAuthentication()
    {
        try
        {
            // Blocks on get(); any non-zero value means strict.
            return Objects.requireNonNull(CarProperties.acquire(ApiUtils.CacheDefines.NORMAL, CarProperties.Property.STRICT_AUTHENTICATION)
                                                       .get().get(CarProperties.Property.STRICT_AUTHENTICATION)).asInt() != 0;
        }
        catch (Throwable e)
        {
            // Follows the cause chain to the innermost exception, since a failure may arrive
            // wrapped. Example: a wrapper around NotAvailableError gives false (not strict), while
            // a wrapped network error gives true.
            Throwable origin = e;
            while (origin.getCause() != null)
                origin = origin.getCause();

            return !(origin instanceof CarProperties.NotAvailableError);
        }
    }

    /**
     * Reloads the device properties from the portal behind a progress dialog and hands the
     * without-cost-center state and whether the reload succeeded to the fragment.
     */
    public static <F extends Fragment> void reloadCarProperties(@NonNull F fragment, @NonNull BiConsumer<F, Pair<WithoutCCState, Boolean>> result)
    {
        // Tracks the progress dialog so that it is dismissed only while it is still shown.
        final BaseDialogInline.CurrentDialog progress = new BaseDialogInline.CurrentDialog();

        BaseDialogInline.openProgressDialog(fragment, progress, R.string.car_props_reload_progress)
                        .thenApplyAsync(ignored -> {
                            try
                            {
                                // The FORCED cache makes the property come from the portal. get()
                                // blocks this background step until it arrives.
                                return Pair.create(bookWithoutCostCenter(ApiUtils.CacheDefines.FORCED).get(), true);
                            }
                            catch (Throwable e)
                            {
                                Throwable origin = e;
                                while (origin.getCause() != null)
                                    origin = origin.getCause();

                                // A missing property counts as a successful reload with the user's
                                // setting (CUSTOM). Any other failure reports failure together
                                // with ALWAYS_OFF, so no booking without a cost center is offered
                                // then.
                                return origin instanceof CarProperties.NotAvailableError ? Pair.create(WithoutCCState.CUSTOM, true)
                                                                                          : Pair.create(WithoutCCState.ALWAYS_OFF, false);
                            }
                        })
                        .thenAcceptUI(state -> {
                            // The dialog is dismissed on the UI thread before the result is handed
                            // on.
                            if (progress.isInProgress())
                                progress.dismissOnFragment();

                            GraphicHelper.ensureActivityBy(fragment);
                            result.consume(fragment, state);
                        })
                        .whenCompleteAsync(Logger.onFailedResult(TAG, "reloadCarProperties()"));
    }

    // ____________________________________________________________________________________________
    // Questions before booking

    /** The stored answer of the person to the double-booking question. */
    public static ChainableFuture<DoNotShowDriverDlg> hasDoubleBookingDecision(@NonNull String personKey)
    {
        return ChainableFuture.produceAsync(() -> readDecision(personKey));
    }

    /**
     * Removes the stored answer to the double-booking question of the person, or of every person
     * for {@code null}. Completes with true when something was removed.
     */
    public static ChainableFuture<Boolean> resetDoubleBookingAsking(@Nullable String personKey)
    {
        // Runs away from the calling thread.
        return ChainableFuture.produceAsync(() -> {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
            final SharedPreferences.Editor editor = prefs.edit();
            boolean removed = false;

            // Iterates over a copy of the keys. null removes every decision by prefix; a person
            // key removes only that exact entry. Example: for person 42 only the entry ending in
            // 42 goes, not the one ending in 420.
            for (final String key : new ArrayList<>(prefs.getAll().keySet()))
            {
                if (personKey == null ? key.startsWith(PREF_DOUBLE_BOOKING) : key.equals(PREF_DOUBLE_BOOKING + personKey))
                {
                    editor.remove(key);
                    removed = true;
                }
            }

            // apply writes in the background. The result only reports what was found, and is false
            // when nothing matched.
            editor.apply();
            return removed;
        });
    }

    private static DoNotShowDriverDlg readDecision(@NonNull String personKey)
    {
        final String value = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                                              .getString(PREF_DOUBLE_BOOKING + personKey, null);
        try
        {
            // A stored name that matches no constant reads as UNKNOWN instead of failing.
            return value == null ? DoNotShowDriverDlg.UNKNOWN : DoNotShowDriverDlg.valueOf(value);
        }
        catch (IllegalArgumentException e)
        {
            return DoNotShowDriverDlg.UNKNOWN;
        }
    }

    private static void storeDecision(@NonNull String personKey, @NonNull DoNotShowDriverDlg decision)
    {
        // Stored under the constant's name, which readDecision turns back with valueOf. Renaming a
        // constant makes old answers read as UNKNOWN.
        PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit()
                         .putString(PREF_DOUBLE_BOOKING + personKey, decision.name())
                         .apply();
    }

    /**
     * True when the booking repeats the last booking: the same activity on the same cost center
     * (ids compared without dashes, no cost center on both sides counts as the same).
     */
    static boolean isDoubleBooking(@Nullable OnlineLastBooking.RealBookingEntry last, @Nullable CostCenter cc, @NonNull Activity act)
    {
        // Without a last booking, its activity, or the new activity's id, no question is needed.
        if (last == null || last.act() == null || act.getId() == null)
            return false;

        // Example: the last booking has activity "a-1" and no cost center; the new one has
        // activity "a1" and no cost center. Both activity ids become "a1" and both cost centers
        // become "", so it is a double booking.
        final String lastCc = last.cc() == null ? "" : last.cc().replace("-", "");
        final String newCc  = cc == null || cc.getId() == null ? "" : cc.getId().replace("-", "");

        return last.act().replace("-", "").equals(act.getId().replace("-", "")) && lastCc.equals(newCc);
    }

    /**
     * Asks before a booking that repeats the last booking of the person. The answer goes to the
     * callback (true: book). A stored answer of the person is used without asking; on a terminal
     * (shared device) no answer is stored.
     */
    public static <F extends Fragment> void askForDoubleBooking(@NonNull F fragment, @NonNull String personKey, boolean terminal,
                                                                @Nullable OnlineLastBooking.RealBookingEntry last, @Nullable CostCenter cc,
                                                                @NonNull Activity act, int highlightColor, @NonNull BiConsumer<F, Boolean> callback)
    {
        // Not a repeat: the callback gets true at once, with no dialog.
        if (!isDoubleBooking(last, cc, act))
        {
            consumeSafe(fragment, true, callback);
            return;
        }

        // On a terminal stored answers are ignored, so the question is always shown.
        final DoNotShowDriverDlg decision = terminal ? DoNotShowDriverDlg.UNKNOWN : readDecision(personKey);
        if (decision != DoNotShowDriverDlg.UNKNOWN)
        {
            consumeSafe(fragment, decision == DoNotShowDriverDlg.BOOK, callback);
            return;
        }

        final String activityName = act.getName() == null ? "" : act.getName();
        final String ccName = cc == null ? "" : cc.getName();
        final SpannableStringBuilder message = new SpannableStringBuilder(
                fragment.getString(R.string.message_worktime_booking_double, activityName, ccName));
        // Colours the first place the activity name appears in the formatted text. An empty name,
        // or one that is not found, stays plain.
        final int start = message.toString().indexOf(activityName);
        if (start >= 0 && !activityName.isEmpty())
            message.setSpan(new ForegroundColorSpan(highlightColor), start, start + activityName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Holds the checkbox state between the dialog setup and the result handler.
        final AtomicBoolean dontShowAgain = new AtomicBoolean(false);

        BaseDialogInline.advance(fragment,
                1,
                new BaseDialog.Builder(fragment, R.layout.dlg_view_dont_show_again)
                        .setTitle(R.string.worktime)
                        .setCancelable(false)
                        .setBlockNfc(true)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no),
                (f, d) -> {
                    // The setup callback runs at several steps; the views are filled in only when
                    // the dialog is created.
                    if (d.step() != BaseDialogInline.Step.CREATE_DIALOG) return;

                    final CompoundButton check = d.dialog().findViewById(R.id.no_show_check);
                    // Terminals hide the box, in line with the rule that they store no answer.
                    check.setVisibility(terminal ? View.GONE : View.VISIBLE);
                    check.setOnCheckedChangeListener((button, checked) -> dontShowAgain.set(checked));
                    // Shows the state already held in dontShowAgain.
                    check.setChecked(dontShowAgain.get());
                    ((TextView) d.dialog().findViewById(android.R.id.text1)).setText(message);
                },
                (f, r) -> {
                    // Any result other than the positive button means do not book.
                    final boolean book = r.action() == BaseDialog.ACTION_POSITIVE;
                    // A ticked box stores the answer given, book or not, and it is used for this
                    // person's later questions.
                    if (dontShowAgain.get() && !terminal)
                        storeDecision(personKey, book ? DoNotShowDriverDlg.BOOK : DoNotShowDriverDlg.DO_NOT_BOOK);

                    callback.consume(f, book);
                })
                .showForResult(fragment, 1);
    }

    /**
     * Asks whether the booking is for all persons of the convoy. The callback gets the persons to
     * book, or null when the user declined.
     */
    public static <F extends Fragment> void confirmConvoy(@NonNull F fragment, @NonNull List<Driver.Storage> persons,
                                                          @NonNull BiConsumer<F, List<Driver.Storage>> callback)
    {
        // One indented line per person below the question.
        final StringBuilder names = new StringBuilder();
        for (final Driver.Storage person : persons)
            names.append("\n    ").append(person.getDisplay(false));

        // Yes passes a copy of the persons, so later changes to the caller's list do not reach the
        // callback. No passes null.
        BaseDialogInline.advance(fragment,
                1,
                new BaseDialog.Builder(fragment)
                        .setTitle(R.string.convoy_title)
                        .setMessage(fragment.getString(R.string.convoy_book_for_all) + names)
                        .setCancelable(false)
                        .setBlockNfc(true)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no),
                (f, r) -> callback.consume(f, r.action() == BaseDialog.ACTION_POSITIVE ? new ArrayList<>(persons) : null))
                .showForResult(fragment, 1);
    }

    /**
     * Asks the person to confirm the booking when the booking confirmation is switched on in the
     * settings; otherwise the callback gets true at once.
     */
    public static <F extends Fragment> void confirmationBooking(@NonNull F fragment, @NonNull Driver.Storage person, @Nullable CostCenter cc,
                                                                @NonNull Activity act, @NonNull BiConsumer<F, Boolean> callback)
    {
        // When confirmation is switched off in the settings, the callback gets true at once, with
        // no dialog.
        if (!ConfigurationManager.Worktime.confirmation())
        {
            consumeSafe(fragment, true, callback);
            return;
        }

        // "Book <activity> (<cost center>) for <person>?"; without a cost center only the activity
        final String what = cc == null || cc.getId() == null ? act.getName() : act.getName() + " (" + cc.getName() + ")";

        BaseDialogInline.advance(fragment,
                1,
                new BaseDialog.Builder(fragment)
                        .setTitle(R.string.worktime)
                        .setMessage(fragment.getString(R.string.message_worktime_booking, what, person.getDisplay(false)))
                        .setCancelable(false)
                        .setBlockNfc(true)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no),
                (f, r) -> callback.consume(f, r.action() == BaseDialog.ACTION_POSITIVE))
                .showForResult(fragment, 1);
    }

    /**
     * Used for the immediate answers: a failing callback is logged instead of being thrown to the
     * caller.
     */
    private static <F> void consumeSafe(F owner, boolean value, BiConsumer<F, Boolean> callback)
    {
        try
        {
            callback.consume(owner, value);
        }
        catch (Throwable e)
        {
            Logger.get().e(TAG, "callback failed", e);
        }
    }

    /**
     * Shows how the bookings of this device stand: how many wait for sending and which failed.
     *
     * @param onlyOnProblems show nothing when no booking waits or failed
     */
    public static <F extends Fragment> void showGlobalBookingState(@NonNull F fragment, boolean onlyOnProblems)
    {
        ChainableFuture.produceAsync(() -> {
                    // Waiting and sending bookings are counted together. Failed rows are read as
                    // HistoryEntry for their names and times.
                    final Pair<List<ApiRequestQueueTable>, List<ApiRequestQueueTable>> running = fetchRunning();
                    final List<HistoryEntry> failed = new ArrayList<>();
                    for (final ApiRequestQueueTable row : queryBookings("status = ?", new String[]{String.valueOf(ApiRequestQueueTable.Status.STATUS_ERROR.toDB())}))
                        failed.add(new HistoryEntry(row));
                    return Pair.create(running.first.size() + running.second.size(), failed);
                })
                .thenAcceptUI(state -> {
                    GraphicHelper.ensureActivityBy(fragment);
                    // With onlyOnProblems nothing is shown when every booking has been sent;
                    // otherwise the all-clear text is shown in that case.
                    if (onlyOnProblems && state.first == 0 && state.second.isEmpty())
                        return;

                    final StringBuilder text = new StringBuilder(state.first == 0 && state.second.isEmpty()
                            ? fragment.getString(R.string.worktime_booking_state_ok)
                            : fragment.getString(R.string.worktime_booking_state, state.first, state.second.size()));
                    // One line per failed booking: short date and time, the person's name (or the
                    // person key without a name), and the activity name.
                    for (final HistoryEntry entry : state.second)
                        text.append("\n").append(DateTimeUtils.toShortDateShortTimeString(entry.insertTime()))
                            .append("  ").append(entry.personName().isEmpty() ? entry.person() : entry.personName())
                            .append(": ").append(entry.activityName());

                    BaseDialogInline.advance(fragment,
                            1,
                            new BaseDialog.Builder(fragment)
                                    .setTitle(R.string.bookings)
                                    .setMessage(text)
                                    .setPositiveButton(android.R.string.ok),
                            (f, r) -> {})
                            .showForResult(fragment, 1);
                })
                .whenCompleteAsync(Logger.onFailedResult(TAG, "showGlobalBookingState()"));
    }

    // ____________________________________________________________________________________________
    // UI helpers

    /**
     * Shows the fragment in the activity's container, or finishes the activity (back to the main
     * UI) for a null fragment. The adjustment may add animations or a back-stack entry.
     */
    public static void navigateUI(@NonNull FragmentActivity activity, @Nullable Fragment fragment, @Nullable Consumer<FragmentTransaction> adjust)
    {
        // A null fragment ends the activity instead of changing its content.
        if (fragment == null)
        {
            activity.finish();
            return;
        }

        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (adjust != null)
        {
            // The adjustment runs before replace, so animations set there take effect. If it
            // throws, the failure is logged and the fragment is shown without the adjustment.
            try
            {
                adjust.consume(transaction);
            }
            catch (Throwable e)
            {
                Logger.get().e(TAG, "navigateUI() adjust", e);
            }
        }

        // Tagged with the fragment's class name so it can be found by that name.
        // commitAllowingStateLoss commits even after the activity has saved its state, where
        // commit would throw.
        transaction.replace(R.id.fragmentXml, fragment, fragment.getClass().getName())
                   .commitAllowingStateLoss();
    }

    /** Sets the title of the fragment's action bar and the subtitle (removed for null). */
    public static void setFragmentTitle(@NonNull Fragment fragment, @StringRes int title, @Nullable String subtitle)
    {
        final android.app.Activity activity = fragment.getActivity();
        // Without an AppCompat activity, including when the fragment is detached, the title stays
        // as it is.
        if (!(activity instanceof AppCompatActivity))
            return;

        final ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        if (bar != null)
        {
            bar.setTitle(title);
            bar.setSubtitle(subtitle);
        }
    }

    /** Lets the resumed fragment receive the NFC reads of the activity. */
    public static void nfcListenerEnable(@Nullable BaseActivity activity, @NonNull BaseActivity.NfcBaseListener listener)
    {
        if (activity != null)
            activity.setNfcListener(listener);
    }

    /** Stops the NFC reads of the activity reaching a fragment. */
    public static void nfcListenerDisable(@Nullable BaseActivity activity)
    {
        if (activity != null)
            activity.setNfcListener(null);
    }

    /**
     * A terminal without work-time or driver-license right can't show its terminal UI: the main UI
     * type is corrected by the module rights, and the activity is built again with the corrected
     * UI once the given fragment starts.
     */
    public static void fixTerminalUpgrade(@NonNull Fragment fragment)
    {
        // Lets the configurator correct the UI type first, then checks whether the device is still
        // a terminal.
        MainUIConfigurator.instance().correctionOnModuleRights(TAG, null);

        if (!MainUIConfigurator.instance().isTerminal())
        {
            fragment.getLifecycle().addObserver(new androidx.lifecycle.DefaultLifecycleObserver()
            {
                @Override
                public void onStart(@NonNull androidx.lifecycle.LifecycleOwner owner)
                {
                    // The observer removes itself before recreating, so the activity is rebuilt
                    // only once, at the first start after this call. If the fragment is already
                    // started, adding the observer calls onStart at once.
                    fragment.getLifecycle().removeObserver(this);
                    fragment.requireActivity().recreate();
                }
            });
        }
    }
}
