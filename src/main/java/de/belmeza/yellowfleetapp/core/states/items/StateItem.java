/*
 * Abstract base for one state tile: it keeps the tile's id, group, type, command, icon and theme
 * colour attributes, plus the title, value, info, progress, tendency and timestamp currently
 * shown. Subclasses implement parseData and defaultData. setData runs parseData on fresh request
 * data, falls back to defaultData when parsing yields null, copies over only the fields that
 * changed, and reports whether the view needs a redraw. The nested Data class carries one parse
 * result, and its setProgress formats the value and the progress percentage. RemainingDetails
 * reads remaining steer and work seconds, each with a reason enum, from a JSON block.
 * ColorResolver resolves theme colour attributes and caches them for all items.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import android.content.Context;

import androidx.fragment.app.Fragment;

import de.belmeza.api.FleetCommands;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"SameReturnValue"})
public abstract class StateItem {
    // JSON keys read from state responses. The two public keys are also read here by
    // getShiftDuration to compute the shift length.
    public static final  String TAG_SHIFT_DAY_START      = "shiftDayStart";
    public static final  String TAG_SHIFT_DAY_LATEST_END = "shiftDayEndLatest";

    protected static final String TAG_BLOCK_REMAINING_DETAILS              = "blockRemainingDetails";
    protected static final String TAG_DOUBLE_WEEK_REMAINING_TIME           = "doubleWeekRemainingTime";
    protected static final String TAG_DOUBLE_WEEK_STEER_TIME               = "doubleWeekSteerTime";
    protected static final String TAG_END                                  = "end";
    protected static final String TAG_GRADE                                = "grade";
    protected static final String TAG_NEXT_BREAK_DURATION                  = "nextBreakDuration";
    protected static final String TAG_QUERY_DATE                           = "queryDate";
    protected static final String TAG_REMAINING_BREAK_DURATION             = "remainingBreakDuration";
    protected static final String TAG_SHIFT_DAY_REMAINING_DETAILS          = "shiftDayRemainingDetails";
    protected static final String TAG_SHIFT_DAY_REMAINING_TIME_COMBINED    = "shiftDayRemainingTimeCombined";
    protected static final String TAG_SHIFT_DAY_STANDBY_TIME               = "shiftDayStandbyTime";
    protected static final String TAG_SHIFT_DAY_STEER_TIME                 = "shiftDaySteerTime";
    protected static final String TAG_SHIFT_DAY_WORK_TIME                  = "shiftDayWorkTime";
    protected static final String TAG_SINGLE_WEEK_CUT_IDLES                = "singleWeekShortIdles";
    protected static final String TAG_SINGLE_WEEK_EXTEND_STEER             = "singleWeekExtendedSteer";
    protected static final String TAG_SINGLE_WEEK_REMAINING_DETAILS        = "singleWeekRemainingDetails";
    protected static final String TAG_SINGLE_WEEK_WORK_TIME                = "singleWeekWorkTime";
    protected static final String TAG_SINGLE_WEEK_REMAINING_TIME_COMBINED  = "singeWeekRemainingTimeCombined";
    protected static final String TAG_SINGLE_WEEK_STEER_TIME               = "singleWeekSteerTime";
    protected static final String TAG_START                = "start";
    protected static final String TAG_DISTANCE             = "distance";
    protected static final String TAG_DURATION             = "duration";
    protected static final String TAG_TRIPS                = "trips";
    protected static final String TAG_TOLL_COSTS           = "tollCosts";
    protected static final String TAG_SHIFT                = "shift";
    protected static final String TAG_DRIVE                = "drive";
    // Keys naming the reporting periods (day, week, month, rolling seven days) that subclasses can
    // look up in responses.
    protected static final String TAG_CURRENT_DAY          = "current_day";
    protected static final String TAG_CURRENT_WEEK         = "current_week";
    protected static final String TAG_LAST_WEEK            = "last_week";
    protected static final String TAG_PRE_LAST_WEEK        = "pre_last_week";
    protected static final String TAG_CURRENT_MONTH        = "current_month";
    protected static final String TAG_LAST_MONTH           = "previous_month";
    protected static final String TAG_LAST_7               = "last_7";
    protected static final String TAG_PRE_LAST_7           = "pre_last_7";
    protected final static String NO_GROUP                 = "";
    // Time of the last accepted result, read as milliseconds by getResultTime; zero means no
    // result yet and is shown as a placeholder.
    protected  long mTimestamp;
    // Starts as null and is returned unchanged by lastReason; this class never assigns it.
    protected  String mLastReason               = null;



    // Maps a "steerReason" JSON string to a localized explanation of what limits the remaining
    // steering time.
    private enum SteerCroppingReason implements CroppingReason {
        BLOCK("block", R.string.state_steer_reason_block),
        DAY_9("day_9", R.string.state_steer_reason_day_9),
        DAY_10("day_10", R.string.state_steer_reason_day_10),
        SHIFT_24("shift_24", R.string.state_steer_reason_shift_24),
        SHIFT_30("shift_30", R.string.state_steer_reason_shift_30),
        WEEK("week", R.string.state_steer_reason_week),
        DOUBLE_WEEK("doubleweek", R.string.state_steer_reason_double_week),
        SHIFT_WEEK("shiftweek", R.string.state_steer_reason_shift_week);

        private final String mJsonValue;
        private final int mReasonText;

        SteerCroppingReason(String json, int text) {
            mJsonValue = json;
            mReasonText = text;
        }

        /**
         * Looks the text up through the application context on every call, so it follows the
         * current app language.
         */
        @Override public String reasonText() {
            return YellowFleetApp.getAppContext().getString(mReasonText);
        }

        /**
         * Lower-cases the "steerReason" value with the portal locale and compares it with each
         * constant's JSON value, e.g. "DAY_9" selects DAY_9. A missing key throws JSONException;
         * an unknown value throws an unchecked IllegalArgumentException, which RemainingDetails
         * does not catch.
         */
        private static SteerCroppingReason from(JSONObject json) throws JSONException {
            String steerReason = json.getString("steerReason").toLowerCase(YellowFleetApp.PortalMassageLocale);
            for (SteerCroppingReason reason : values()) {
                if (reason.mJsonValue.equals(steerReason)) {
                    return reason;
                }
            }
            throw new IllegalArgumentException("Steer reason not found: " + steerReason);
        }
    }

    // Counterpart of SteerCroppingReason for the "workReason" field, with its own set of JSON
    // values and texts.
    private enum WorkCroppingReason implements CroppingReason {
        BLOCK_6("block_6", R.string.state_work_reason_block_6),
        DAY_10("day_10", R.string.state_work_reason_day_10),
        DAY_12("day_12", R.string.state_work_reason_day_12),
        WEEK("week", R.string.state_work_reason_week);

        private final String mJsonValue;
        private final int mReasonText;

        WorkCroppingReason(String json, int text) {
            mJsonValue = json;
            mReasonText = text;
        }

        @Override public String reasonText() {
            return YellowFleetApp.getAppContext().getString(mReasonText);
        }

        /**
         * Same lookup as SteerCroppingReason.from, applied to the "workReason" key.
         */
        private static WorkCroppingReason from(JSONObject json) throws JSONException {
            String workReason = json.getString("workReason").toLowerCase(YellowFleetApp.PortalMassageLocale);
            for (WorkCroppingReason reason : values()) {
                if (reason.mJsonValue.equals(workReason)) {
                    return reason;
                }
            }
            throw new IllegalArgumentException("Work reason not found: " + workReason);
        }
    }

    // Lets RemainingDetails.combined return either a steer or a work pair under one type.
    interface CroppingReason {
        String reasonText();
    }

    // Chooses how Data.setProgress turns the raw number into the displayed value text.
    enum CurrentAs {TIME, GRADE, COUNTER, RANK}

    /**
     * Enum for Items Types
     */
    public enum Type {EMPTY, DEVICE, VEHICLE, DRIVER, IMAGE, TITLE, BUTTON}

    /**
     * Enum for Requests Types
     */
    public enum RequestType {ALL, DEVICE, API}

    /**
     * Parsed state data
     */
    public static class Data {
        /**
         * Progress values are percentages from 0 to 100; val and max keep the absolute inputs that
         * the percentage was computed from.
         */
        long             timestamp   = 0;
        float            val         = 0f;
        float            max         = 0f;
        int              progress    = 0;
        /**
         * The Sec fields back the second progress bar, which is copied into mProgressSec by
         * setData.
         */
        float            valSec      = 0f;
        float            maxSec      = 0f;
        int              progressSec = 0;
        String           value;
        String           info;
        String           title;
        boolean          valid;
        StateView.Tendency  tendency;


        /**
         * Default result: not valid, empty title, value and info, tendency hidden, progress 0.
         */
        public Data() {
            this(false, "", "", "", StateView.Tendency.HIDE);
        }

        Data(String value, String info) {
            this(false, "", value, info, StateView.Tendency.HIDE);
        }

        Data(boolean valid, String title, String value, String info, StateView.Tendency tendency) {
            this.title = title;
            this.value = value;
            this.info = info;
            this.valid = valid;
            this.tendency = tendency;
        }

        /**
         * Sets the value text and, when max is positive, the percentage. The from argument is used
         * only as the log tag for implausible times.
         */
        void setProgress(float val, float max, CurrentAs ca, String from) {
            // Negative inputs are treated by their magnitude for the time and grade text and for
            // the percentage.
            this.val = Math.abs(val);
            this.max = Math.abs(max);

            switch (ca) {
                case TIME:
                    // Seconds are rounded and shown as hours:minutes, e.g. val 5400 gives "01:30".
                    this.value = asTime(Math.round(this.val));
                    // Values over 100 hours are still displayed but also written to the debug log.
                    if (Math.round(this.val) / 3600 > 100) {
                        Logger.get().d(from, "Wrong time: " + (Math.round(this.val) / 3600));
                    }
                    break;
                case GRADE:
                    this.value = asGrade(this.val);
                    break;
                case COUNTER:
                    // COUNTER formats the original signed arguments, not the absolute copies, e.g.
                    // 3 and 10 give "3 / 10".
                    this.value = String.format(Locale.GERMAN, "%.0f / %.0f", val, max);
                    break;
                case RANK:
                    // Appends the localized ranking word to the number, e.g. 2 gives "2. "
                    // followed by that word.
                    this.value = String.format(Locale.GERMAN, "%.0f. %s", val, YellowFleetApp.getAppContext().getString(R.string.ranking));
                    break;
            }

            // With max not positive the percentage keeps its previous value (0 for a new Data).
            // Example: val 5400, max 36000 gives 0.15 after clamping, which becomes 15.
            if (this.max > 0) {
                this.progress = Math.round(NumberCommon.clamp(this.val / this.max, 0, 1) * 100);
            }
        }
    }

    // Base Parameters
    private boolean mLoaded;
    // Compared by isId; final, so an item never changes identity.
    private final String mId;
    protected  String mTitle;
    protected  String mValue;
    protected  String mInfo;
    protected  int    mProgress;
    protected  int    mProgressSec;
    // Set from the constructor argument and only read through getGroupId.
    private final String mGroupId;
    // Icon resource id handed to the view unchanged.
    private final int    mIcon;
    protected Type   mType;
    protected FleetCommands.Cmd mCommand;
    private   StateView.Tendency mTendency;

    //Data
    private final int                mProgressMax;
    private final StateView.ProgressType  mProgressType;
    private final StateView.ProgressStyle mProgressStyle;
    // These hold theme attribute ids, not colour values. ColorResolver turns them into colours,
    // and an id of 0 yields colour 0.
    private final int                mProgressColorBackground;
    private final int                mProgressColorStart, mProgressColorMid, mProgressColorEnd;
    private final int                mProgressSecColorStart, mProgressSecColorMid, mProgressSecColorEnd;
    private final int                mTitleColor;
    private final int                mValueColor;
    private final int                mInfoColor;
    private final int                mIconColor;
    private final int                mInactiveColor;
    private final int                mTendencyColor;
    private final int                mTendencyAlertColor;
    // Only affects isClickable for types other than BUTTON and EMPTY; starts false.
    private boolean              mClickable;
    // whether the state data is valid
    protected boolean mValid;


    // Shortest form: progress hidden with a maximum of 100, background from the inactive-button
    // attribute, and all progress colours 0. Text, icon and tendency colours are then filled in by
    // the middle constructor.
    protected StateItem(String id, String groupId, Type type, FleetCommands.Cmd command, int icon) {
        this(id, groupId, type, command, icon, 100, StateView.ProgressType.HIDE, StateView.ProgressStyle.NORMAL, StateView.Tendency.HIDE, R.attr.yfStateBtnInactive, 0, 0, 0, 0, 0, 0);
    }

    protected StateItem(String id, String groupId, Type type, FleetCommands.Cmd command, int icon,
                        int progressMax, StateView.ProgressType progressType, StateView.ProgressStyle progressStyle, StateView.Tendency tendency,
                        int progressBackground, int progressColorStart, int progressColorMid, int progressColorEnd,
                        int progressSecColorStart, int progressSecColorMid, int progressSecColorEnd) {
        // Supplies the standard text colour attribute for title, value and info, the icon tint
        // attribute, and the app's inactive, icon and failure attributes.
        this(id, groupId, type, command, icon,
                progressMax, progressType, progressStyle, tendency,
                progressBackground, progressColorStart, progressColorMid, progressColorEnd,
                progressSecColorStart, progressSecColorMid, progressSecColorEnd,
                android.R.attr.textColor, android.R.attr.textColor, android.R.attr.textColor, androidx.appcompat.R.attr.iconTint,
                R.attr.yfStateBtnInactive, R.attr.yfStateBtnIcon, R.attr.yfStateBtnProgressFail);
    }

    protected StateItem(String id, String groupId, Type type, FleetCommands.Cmd command, int icon,
                        int progressMax, StateView.ProgressType progressType, StateView.ProgressStyle progressStyle, StateView.Tendency tendency,
                        int progressBackground, int progressColorStart, int progressColorMid, int progressColorEnd,
                        int progressSecColorStart, int progressSecColorMid, int progressSecColorEnd,
                        int titleColor, int valueColor, int infoColor, int iconColor, int inactiveColor, int tendencyColor, int tendencyAlertColor) {
        mId = id;
        mType = type;
        mCommand = command;
        mTimestamp = 0;
        mIcon = icon;
        mTendency = tendency;

        mProgressMax = progressMax;
        mProgressType = progressType;
        mProgressStyle = progressStyle;
        mProgressColorBackground = progressBackground;

        mProgressColorStart = progressColorStart;
        mProgressColorMid = progressColorMid;
        mProgressColorEnd = progressColorEnd;

        mProgressSecColorStart = progressSecColorStart;
        mProgressSecColorMid = progressSecColorMid;
        mProgressSecColorEnd = progressSecColorEnd;

        mTitleColor = titleColor;
        mValueColor = valueColor;
        mInfoColor = infoColor;
        mIconColor = iconColor;
        mInactiveColor = inactiveColor;
        mTendencyColor = tendencyColor;
        mTendencyAlertColor = tendencyAlertColor;

        // defaultData is called from this constructor, so it runs before any subclass constructor
        // body. Its result seeds the displayed fields, which gives setData values to compare
        // against on the first update.
        Data data = defaultData();
        mValid    = data.valid;
        mTitle    = data.title;
        mValue    = data.value;
        mInfo     = data.info;
        mProgress = data.progress;
        mProgressSec = data.progressSec;

        // Items start non-clickable; only setClickable or the BUTTON type make them clickable.
        mClickable = false;

        mGroupId = groupId;
    }


    /**
     * Call setData to update the state information. The parsed data replaces
     * the current values where they differ.
     *
     * @param data         The information
     * @param forceRefresh Passed on to parseData
     * @return true = first load or a displayed value changed
     */
    public boolean setData(StateRequestData data, boolean forceRefresh, List<Driver.Storage> storages) {
        // The first call after construction always reports a change, even if the parsed values
        // equal the defaults.
        boolean structureChanged = !mLoaded;
        mLoaded = true;
        Data parsedData = parseData(data, forceRefresh, storages);
        boolean idChanged = false;

        // A null parse result is replaced by the defaults, so the tile falls back to its empty
        // look rather than keeping stale values.
        if (parsedData == null)
            parsedData = defaultData();
        if (parsedData.valid != mValid) {
            mValid = parsedData.valid;
            idChanged = true;
        }
        // A null title, value or info in the result leaves the shown text untouched, so subclasses
        // can update only some fields.
        if (parsedData.title != null && !mTitle.equals(parsedData.title)) {
            mTitle = parsedData.title;
            idChanged = true;
        }
        if (parsedData.value != null && !mValue.equals(parsedData.value)) {
            mValue = parsedData.value;
            idChanged = true;
        }
        if (parsedData.info != null && !mInfo.equals(parsedData.info)) {
            mInfo = parsedData.info;
            idChanged = true;
        }
        // A negative progress works the same way and keeps the current bar position.
        if (parsedData.progress >= 0 && parsedData.progress != mProgress) {
            mProgress = parsedData.progress;
            idChanged = true;
        }
        if (parsedData.progressSec >= 0 && parsedData.progressSec != mProgressSec) {
            mProgressSec = parsedData.progressSec;
            idChanged = true;
        }
        // Tendency is an enum, so identity comparison is enough here.
        if (parsedData.tendency != mTendency) {
            mTendency = parsedData.tendency;
            idChanged = true;
        }
        if(parsedData.timestamp != mTimestamp ) {
            // a new timestamp alone does not count as a change
            mTimestamp = parsedData.timestamp;
        }

        // True if the tile must be redrawn, either because this was the first load or because a
        // visible field differed.
        return structureChanged || idChanged;
    }

    // Returns true when any storage entry's Key equals meKey; a null or empty list gives false.
    protected static boolean isMe(List<Driver.Storage> storages, String meKey) {
        if (storages == null || storages.isEmpty()) { return false; }

        for (Driver.Storage storage : storages) {
            if (storage.Key.equals(meKey)) { return true; }
        }

        return false;
    }

    protected abstract Data parseData(StateRequestData data, boolean forceRefresh, List<Driver.Storage> storages);
    protected abstract Data defaultData();

    // Reads the query date string, or an empty string when absent, and converts it with
    // DateTimeUtils.
    protected long parseTimeStamp(JSONObject json){
            return DateTimeUtils.getAsTimeStamp(json.optString(TAG_QUERY_DATE, ""));
    }

    // True only if every named key exists and is not JSON null. Passing no names returns false, so
    // a call without keys never counts as present.
    protected static boolean checkJsonFields(JSONObject json, String... names) {
        if (names.length == 0) { return false; }
        for (String name : names) {
            if (!json.has(name) || json.isNull(name)) {
                return false;
            }
        }

        return true;
    }

    //
    // Observer Interface
    //

    /**
     * Override this if periodically updated
     *
     * @return TRUE, to update periodically
     */
    public boolean isObservable() { return false; }
    // Hooks for observable subclasses; both do nothing here.
    public void start() { }
    public void stop() { }

    /**
     * Override this if observable returns high (> 0)
     *
     * @return Valid Range in ms.
     */
    public long getValidRange() {
        // Zero pairs with isObservable returning false for items that are not refreshed
        // periodically.
        return 0;
    }

    /**
     * Handle a click on the item
     *
     * @return TRUE, if the click was handled
     */
    public boolean performClickHandling(Fragment fragment, boolean longClick) {
        return false;
    }

    // Formats cents as euros in the device locale, e.g. 29900 cents is 299.0, shown as "299,00 €"
    // under a German locale.
    protected String asCurrency(int cent) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("EUR"));
        return format.format((float)cent / 100f);
    }

    protected String emptyCurrency() {
        // Placeholder of the same shape as a real amount: each "0" of the zero amount becomes "-",
        // e.g. "-,-- €" under a German locale.
        return asCurrency(0).replace("0", "-");
    }

    // A fixed sample amount of 299 euros in the same currency format.
    protected String measureCurrency() { return asCurrency(299_00); }

    // Hours are not wrapped at 24: 90000 seconds gives "25:00". Minutes are taken modulo 60 and
    // leftover seconds are dropped.
    protected static String asTime(int sec) {
        return String.format(Locale.GERMAN, "%02d:%02d", (sec / 3600), ((sec / 60) % 60));

    }

    protected static String asDate(int sec) {
        return String.format(Locale.GERMAN, "%02d:%02d", (sec / 3600), ((sec / 60) % 60));

    }

    protected String emptyTime() {
        // "00:00" becomes "--:--".
        return asTime(0).replace("0", "-");
    }

    protected String emptyDate() {return "--.--.----";}

    // Fixed sample text in the time format.
    protected String measureTime() {  return "88:88"; }

    // One decimal place with the German decimal comma, e.g. 4.5 gives "4,5".
    protected static String asGrade(float grade) {
        return String.format(Locale.GERMAN, "%02.1f", grade);
    }

    protected static String emptyGrade() {
        // The zero grade "0,0" becomes "-,-".
        return asGrade(0f).replace("0", "-");
    }

    protected String measureGrade() {
        return "88.8";
    }

    // Returns the gap between shift start and latest end, divided by 1000. For timestamps 9 hours
    // apart in milliseconds this gives 32400.
    protected float getShiftDuration(JSONObject json) {
        try {
            long start = DateTimeUtils.getAsTimeStamp(json.optString(TAG_SHIFT_DAY_START, ""));
            long end = DateTimeUtils.getAsTimeStamp(json.optString(TAG_SHIFT_DAY_LATEST_END, ""));
            // If either timestamp is not positive, or DateTimeUtils throws, the fixed default
            // below is used instead.
            if (start > 0 && end > 0)
                return (end - start) / 1000f;
        } catch (Exception ignored) {
        }
        return 3600f * 15; // Default = 15h
    }

    // Exact, case-sensitive comparison with the id given at construction.
    public boolean isId(String id) {
        return mId.equals(id);
    }
    public String getId() {
        return mId;
    }
    public boolean isValid() { return mValid; }
    public String getTitle() {
        return mTitle;
    }
    public String getValue() {
        return mValue;
    }
    public String getInfo() {
        return mInfo;
    }
    public int getIcon() {
        return mIcon;
    }
    public int getProgress() {
        return mProgress;
    }
    public Type getType() {
        return mType;
    }
    public FleetCommands.Cmd getCommand() {
        return mCommand;
    }
    // False for a null url; otherwise compares with the command's URL path.
    public boolean isSameUrl(String url) { return url != null && url.equals(getCommand().asUrlPath()); }
    public String getGroupId(){ return mGroupId;}
    public int getProgressSec() {
        return mProgressSec;
    }
    public int getProgressMax() { return mProgressMax; }
    public StateView.Tendency getTendency() { return mTendency; }
    public StateView.ProgressType getProgressType() { return mProgressType; }
    public StateView.ProgressStyle getProgressStyle() { return mProgressStyle; }
    public void setClickable(boolean clickable) { mClickable = clickable; }

    // Returns the localized yes or no string for the current validity flag.
    public String isResultValid( ) {
        return getString(mValid ? R.string.yes : R.string.no);
    }

    // Formats mTimestamp as day.month.year hours:minutes in the default time zone; a zero or
    // negative value gives " --- ".
    public String getResultTime() {
        String ret = " --- ";
        if(mTimestamp > 0){
            Calendar gcal = Calendar.getInstance();
            gcal.setTimeInMillis(mTimestamp);
            ret = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
                    .format(gcal.getTime());
        }
        return ret;
    }

    public String lastReason() {
        return mLastReason;
    }

    protected String getString(int res) {
        return YellowFleetApp.getAppContext().getString(res);
    }

    protected ArrayList<String> getMeasurementValues() { return new ArrayList<>(); }

    protected ArrayList<String> getMeasurementInfos() { return new ArrayList<>(); }

    // Adds this item's sample values and infos to the caller's lists, skipping entries already
    // present, so several items can fill one shared list without duplicates. A null list is
    // skipped.
    public void getMeasurementTexts(ArrayList<String> v, ArrayList<String> i) {
        if (v != null)
            for (String value : getMeasurementValues())
                if (!v.contains(value)) v.add(value);
        if (i != null)
            for (String value : getMeasurementInfos())
                if (!i.contains(value)) i.add(value);
    }

    public boolean isType(Type type) { return type == mType; }

    // ALL matches every item, DEVICE matches only DEVICE items, and API matches VEHICLE and DRIVER
    // items. IMAGE, TITLE, BUTTON and EMPTY items match only ALL.
    public boolean isRequestType(RequestType type) {
        return type == RequestType.ALL ||
                (type == RequestType.DEVICE && mType == Type.DEVICE) ||
                (type == RequestType.API && (mType == Type.VEHICLE || mType == Type.DRIVER));
    }

    // BUTTON items are always clickable. EMPTY items never are, and any other type is clickable
    // once setClickable(true) was called.
    public boolean isClickable() { return mType == Type.BUTTON || (mClickable && mType != Type.EMPTY); }


    // Active and valid share one flag, so setActive also changes what isValid and isResultValid
    // report until the next setData.
    public boolean getActive() {
        return mValid;
    }
    public void setActive(boolean active) {
        mValid = active;
    }
    public void setValue(String value) {
        mValue = value;
    }
    // Each colour getter resolves its stored attribute through the shared cache. The second
    // argument is the colour resource used when the attribute cannot be resolved.
    public int getTitleColor(Context context) { return ColorResolver.instance().provide(context, mTitleColor, R.color.highlight); }

    public int getValueColor(Context context) { return ColorResolver.instance().provide(context, mValueColor, R.color.text_light); }

    public int getInfoColor(Context context) { return ColorResolver.instance().provide(context, mInfoColor, R.color.text_light); }

    public int getInactiveColor(Context context) { return ColorResolver.instance().provide(context, mInactiveColor, R.color.text_inactive); }

    public int getIconColor(Context context) { return ColorResolver.instance().provide(context, mIconColor, R.color.state_icon); }

    public int getTendencyColor(Context context) { return ColorResolver.instance().provide(context, mTendencyColor, R.color.state_icon); }

    public int getTendencyAlertColor(Context context) { return ColorResolver.instance().provide(context, mTendencyAlertColor, R.color.state_progress_fail); }

    public int getProgressColorBackground(Context context) { return ColorResolver.instance().provide(context, mProgressColorBackground, R.color.state_progress_background); }

    public int getProgressColorStart(Context context) { return ColorResolver.instance().provide(context, mProgressColorStart, R.color.state_progress_normal); }

    public int getProgressColorMid(Context context) { return ColorResolver.instance().provide(context, mProgressColorMid, R.color.state_progress_normal); }

    public int getProgressColorEnd(Context context) { return ColorResolver.instance().provide(context, mProgressColorEnd, R.color.state_progress_normal); }

    public int getProgressSecColorStart(Context context) { return ColorResolver.instance().provide(context, mProgressSecColorStart, R.color.state_progress_normal); }

    public int getProgressSecColorMid(Context context) { return ColorResolver.instance().provide(context, mProgressSecColorMid, R.color.state_progress_normal); }

    public int getProgressSecColorEnd(Context context) { return ColorResolver.instance().provide(context, mProgressSecColorEnd, R.color.state_progress_normal); }

    // Parsed remaining-time block. Each of steer and work is a pair of remaining seconds and the
    // reason that limits it, or null when its fields are absent.
    static class RemainingDetails {
        private final Pair<Integer, CroppingReason> mSteerTime;
        private final Pair<Integer, CroppingReason> mWorkTime;

        RemainingDetails(JSONObject json, String parameter) throws JSONException {
            // A missing or null block leaves both pairs null, so hasSteer and hasWork are both
            // false and combined would throw.
            if (checkJsonFields(json, parameter)) {
                JSONObject details = json.getJSONObject(parameter);

                // Both the seconds and the reason must be present and non-null, otherwise that
                // side stays null.
                if (checkJsonFields(details, "steerTime", "steerReason")) {
                    mSteerTime = Pair.create(details.getInt("steerTime"), SteerCroppingReason.from(details));
                } else {
                    mSteerTime = null;
                }
                if (checkJsonFields(details, "workTime", "workReason")) {
                    mWorkTime = Pair.create(details.getInt("workTime"), WorkCroppingReason.from(details));
                } else {
                    mWorkTime = null;
                }

            } else {
                mSteerTime = null;
                mWorkTime = null;
            }
        }

        boolean hasSteer() { return mSteerTime != null; }

        boolean hasWork() { return mWorkTime != null; }

        Pair<Integer, CroppingReason> steer() { return mSteerTime; }

        Pair<Integer, CroppingReason> work() { return mWorkTime; }

        /**
         * Returns the side with fewer remaining seconds, and the work side on a tie. Example:
         * steer 3600 and work 5400 returns the steer pair. Throws when neither side is present, so
         * check hasSteer or hasWork first.
         */
        Pair<Integer, CroppingReason> combined() {
            if (mSteerTime != null && mWorkTime != null) {
                if (mSteerTime.first < mWorkTime.first) {
                    return mSteerTime;
                }
                return mWorkTime;
            }
            if (mSteerTime != null) {
                return mSteerTime;
            }
            if (mWorkTime != null) {
                return mWorkTime;
            }
            throw new IllegalStateException("Details block is empty");
        }

        /**
         * Returns the maximum value that is possible as the length of one continuous work block without a brake
         *
         * @return the maximum possible remaining duration in secs
         */
        int maxDurationWithoutBrake() {
            // Makes the same choice as combined: 16200 seconds (4.5 h) when the steer side wins,
            // otherwise 21600 seconds (6 h).
            if (mSteerTime != null && mWorkTime != null) {
                if (mSteerTime.first < mWorkTime.first) {
                    return 3600 * 4 + 30 * 60;
                }
                return 3600 * 6;
            }
            if (mSteerTime != null) {
                return 3600 * 4 + 30 * 60;
            }
            if (mWorkTime != null) {
                return 3600 * 6;
            }
            throw new IllegalStateException("Details block is empty");
        }
    }

    // Process-wide cache from theme attribute id to resolved colour, shared by every StateItem's
    // colour getters.
    private static class ColorResolver {
        private static ColorResolver gInstance;
        private final Map<Integer, Integer> mResolved;

        private ColorResolver() { mResolved = Collections.synchronizedMap(new HashMap<>()); }

        /**
         * Created lazily under the class lock, so concurrent first calls get the same instance.
         */
        private static synchronized ColorResolver instance() {
            if (ColorResolver.gInstance == null)
                ColorResolver.gInstance = new ColorResolver();
            return ColorResolver.gInstance;
        }

        /**
         * An attribute id of 0 returns 0 without a lookup or cache entry.
         */
        private int provide(Context context, int attrColor, int defaultRes) {
            if (attrColor == 0) { return 0; }

            // The key is only the attribute id, so the colour resolved with the first context is
            // returned for every later context, whatever its theme.
            Integer value = mResolved.get(attrColor);
            if (value == null) {
                value = GraphicHelper.resolveResRef(context, attrColor, defaultRes);
                mResolved.put(attrColor, value);
            }
            return value;
        }
    }
}
