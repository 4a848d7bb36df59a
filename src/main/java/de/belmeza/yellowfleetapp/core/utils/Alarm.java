package de.belmeza.yellowfleetapp.core.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

/**
 * Simple helper class for setting and cancel alarms (including broadcast events). Here,
 * all used static values for alarm with Activity / Service / Broadcast.
 *
 * How to use:<br>
 * Call setXXX methods before (e.g. setRequestCode, setFlags, setInterval)
 */
@SuppressWarnings("unused")
public class Alarm {

    private static final String TAG = "AlarmUtils";

    /**
     * An Override policy that indicates, that an existing alarm entry should be
     * canceled so that the alarm(s) can be set new.
     */
    public static final int OVERRIDE_CANCEL = 2;

    /**
     * Selects which PendingIntent factory getPendingIntent uses. Any other value yields no
     * PendingIntent, so alarm() logs and returns without scheduling.
     */
    public static final int TYPE_BROADCAST = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_SERVICE = 3;

    /**
     * Internal lookup modes for getPendingIntent. Only INTENT_ALARM uses mFlags; the other two
     * replace them entirely.
     */
    private static final int INTENT_ALARM = 1; // uses the configured flags
    private static final int INTENT_CANCEL = 2; // PendingIntent.FLAG_CANCEL_CURRENT
    private static final int INTENT_CHECK = 3; // PendingIntent.FLAG_NO_CREATE

    private final Context mContext;
    private final AlarmManager mAlarmManager;

    private final int mType;
    private final String mTag;
    private int mRequestCode;
    private Intent mIntent;
    private int mFlags;

    private final int mAlarmType;
    private final long mTrigger;
    private long mInterval;
    private int mOverride;

    /**
     * Create an alarm or timer interface. The alarm type is {@link AlarmManager#RTC_WAKEUP}.
     * Use the following setXXX methods to configure the other values and then start the
     * alarm/timer with alarm. With alarm(long), you can use another start
     * time than the default within 5 seconds.
     *<br><br>Default values:
     * <ul>
     * <li>requestCode - 0</li>
     * <li>intent - {@code null}</li>
     * <li>flags - 0</li>
     * <li>overridePolicy - {@code OVERRIDE_CANCEL}</li>
     * <li>intervalMillis - 0 (ONE_SHOT)</li>
     * <li>startAtMillis - {@code System.currentTimeMillis()} + 5000</li>
     * </ul>
     *
     * @param type The type of the alarm - one of {@code #TYPE_BROADCAST}, {@code #TYPE_ACTIVITY} or {@code #TYPE_SERVICE}
     * @param tag  The tag of the alarm, helpful for logging
     */
    public Alarm(int type, @NonNull String tag) {
        this(type, tag, 0, null, 0);
    }

    /**
     * Create an alarm or timer interface. The alarm type is {@link AlarmManager#RTC_WAKEUP}.
     * Use the following setXXX methods to configure the other values and then start the
     * alarm/timer with alarm. With alarm(long), you can use another start
     * time than the default within 5 seconds.
     *
     * @param type        The type of the alarm - one of {@code #TYPE_BROADCAST}, {@code #TYPE_ACTIVITY} or {@code #TYPE_SERVICE}
     * @param tag         The tag of the alarm, helpful for logging
     * @param requestCode The code of the alarm, necessary to identify
     * @param intent      the intent, usually a broadcast intent or service intent
     * @param flags       the pending intent flags to use
     */
    public Alarm(int type, @NonNull String tag, int requestCode, @Nullable Intent intent, int flags) {
        mContext = YellowFleetApp.getAppContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        mType = type;
        mTag = tag;
        mRequestCode = requestCode;
        mIntent = intent;
        mFlags = flags;

        mAlarmType = AlarmManager.RTC_WAKEUP;
        // Fixed at construction. alarm() without an argument fires 5 s after this object was
        // created, not after the call. A long-lived instance can therefore schedule a time already
        // past, which fires at once.
        mTrigger = System.currentTimeMillis() + 5000;
        mInterval = 0;
        mOverride = OVERRIDE_CANCEL;
    }

    /**
     * Set the request code of the alarm.
     * @param requestCode The code of the alarm, necessary to identify
     * @return The initialized <b>{@code this}</b> instance
     */

    public Alarm setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    /**
     * Set the intent of the alarm.
     * @param intent      the intent, usually a broadcast intent or service intent
     * @return The initialized <b>{@code this}</b> instance
     */
    public Alarm setIntent(@NonNull Intent intent) {
        mIntent = intent;
        return this;
    }

    public Alarm setFlags(int flags) {
        mFlags = flags;
        return this;
    }

    /**
     * An alarm with the given frequency is fired.
     * @param interval Interval between alarm messages in milliseconds. Use value 0 for an one-shot alarm.
     * @return The initialized <b>{@code this}</b> instance
     */
    public Alarm setInterval(long interval) {
        mInterval = interval;
        return this;
    }

    public Alarm setOverride(int policy) {
        mOverride = policy;
        return this;
    }

    /**
     * Starts the interval with send the first 'alarm'-message at the start time (<code>startAt-time</code>) .<br>
     * Use setXXXX methods before calling alarm() to configure interval, flags etc. Default Alarm type is {@code RTC_WAKEUP}
     * and default start time is 5 seconds.
     */
    public void alarm() {
        alarm(mTrigger);
    }

    /**
     * Starts the interval with send the first 'alarm'-message at the start time (<code>startAt-time</code>) .<br>
     * Use setXXXX methods before calling alarm() to configure interval, flags etc. Default Alarm type is {@code RTC_WAKEUP}.
     *
     * @param startAt First alarm messages in milliseconds at time {@code startAt})
     */
    public void alarm(long startAt) {
        try {
            if (mIntent == null) {
                if (Logger.get().isEnabled())
                    Logger.get().w(TAG, "alarm(" + mTag + ") - no valid intent (null)");
                return;
            }

            // Must run before getPendingIntent(INTENT_ALARM) below. That lookup may register a new
            // PendingIntent itself, which would make this check report active.
            boolean bPending = isActive();

            // Any policy other than OVERRIDE_CANCEL leaves an already registered alarm untouched.
            if ((mOverride != OVERRIDE_CANCEL) && bPending) {
                if (Logger.get().isEnabled())
                    Logger.get().d(TAG, "alarm(" + mTag + ") - alarm active and should not be overridden");
                return;
            }

            // Cancelling first drops the old PendingIntent. Without it, the lookup below would
            // return the existing one with its old extras instead of this instance's intent.
            if ((mOverride == OVERRIDE_CANCEL) && bPending) {
                cancel();
            }

            PendingIntent pi = getPendingIntent(INTENT_ALARM);
            if (pi == null) {
                if (Logger.get().isEnabled())
                    Logger.get().d(TAG, "alarm(" + mTag + ") alarm set not possible - intent is null");
                return;
            }

            if (Logger.get().isEnabled()) {
                String logMsg = "alarm(" + mTag + ") at ";
                // Time 0 lies in the past, so such an alarm fires immediately; the log calls it
                // "now".
                logMsg += (startAt == 0 ? "now" : DateTimeUtils.toLogString(startAt));
                if (mInterval > 0) {
                    logMsg += " every " + (mInterval / 1000) + " sec";
                }
                Logger.get().d(TAG, logMsg);
            }

            // One-shot alarms use exact, idle-exempt scheduling. On API 31+ this can throw SecurityException when the
            // exact-alarm permission is missing; the catch below only logs it.
            if (mInterval == 0) {
                mAlarmManager.setExactAndAllowWhileIdle(mAlarmType, startAt, pi);
            } else {
                mAlarmManager.setRepeating(mAlarmType, startAt, mInterval, pi);
            }

        } catch (Throwable t) {
            Logger.get().e(TAG, "alarm("+mTag+")", t);
        }
    }

    /**
     * Test, if a pending intent is available.
     * @return {@code true} if an alarm with this tag is registered
     */
    public boolean isActive() {
        // FLAG_NO_CREATE returns null instead of creating anything. This therefore only reports
        // whether a matching PendingIntent exists (same type, request code and an equal intent);
        // it does not ask AlarmManager.
        return getPendingIntent(INTENT_CHECK) != null;
    }

    /**
     * Cancel the alarm.
     */
    public void cancel() {

        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "cancel(" + mTag + ")");

        // FLAG_CANCEL_CURRENT cancels an existing match and returns a fresh one.
        // AlarmManager.cancel matches by intent equality, so the old alarm is still removed.
        // pi.cancel() then drops the fresh one so isActive() turns false.
        PendingIntent pi = getPendingIntent(INTENT_CANCEL);
        // Only null for an unknown mType.
        if (pi == null) return;
        mAlarmManager.cancel(pi);
        pi.cancel();
    }

    @Nullable
    private PendingIntent getPendingIntent(int pendingIntentType) {

        final Context ctx = mContext;

        int piFlags = switch (pendingIntentType) {
            case INTENT_CANCEL -> PendingIntent.FLAG_CANCEL_CURRENT;
            case INTENT_CHECK -> PendingIntent.FLAG_NO_CREATE;
            case INTENT_ALARM -> mFlags;
            default -> 0;
        };

        // FLAG_IMMUTABLE is added in every mode, including the check and cancel lookups, so all
        // three stay consistent.
        piFlags = AppUtils.pendingIntentAdjustFlag(piFlags);

        return switch (mType) {
            case TYPE_BROADCAST -> PendingIntent.getBroadcast(ctx, mRequestCode, mIntent, piFlags);
            case TYPE_ACTIVITY -> PendingIntent.getActivity(ctx, mRequestCode, mIntent, piFlags);
            case TYPE_SERVICE -> {
                // From API 26 (O) the alarm starts a foreground service. That service must call
                // startForeground promptly or the system stops it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    yield PendingIntent.getService(ctx, mRequestCode, mIntent, piFlags);
                else
                    yield PendingIntent.getForegroundService(ctx, mRequestCode, mIntent, piFlags);
            }
            default -> null;
        };
    }
}
