/*
 * Records one sighting of a Bluetooth beacon: its name, address, signal strength, type, battery
 * state and last-seen time. It also holds a State that marks how the beacon changed, and a flag
 * telling whether its position has been sent. isSame matches two instances by address, and
 * rediscovered folds a newer instance's data into this one and re-arms sending. isReadyToSend and
 * wasSent form the send cycle. timedOut reports beacons not seen for more than two minutes.
 * toString formats ages with formatter objects that are static and shared by all instances.
 */
package de.belmeza.yellowfleetapp.core.beacons;

import de.belmeza.app.libyfapl.ble.TeltonikaEye;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Beacon
{
    private static final String TAG = "BeaconScanner-Beacon";

    public enum Type
    {
        TELTONIKA_EYE_BEACON, UNKNOWN;
    }

    private String mName;
    private String mAddress;
    private int mRssi;

    private Type mType;

    /**
     * Battery state starts as UNKNOWN; rediscovered never replaces a known state with UNKNOWN.
     */
    private TeltonikaEye.BatteryState mBatteryState = TeltonikaEye.BatteryState.UNKNOWN;

    /**
     * The timestamp is set at construction, so a new instance counts as just seen until
     * setTimestamp or rediscovered replaces it.
     */
    private long mTimestamp = System.currentTimeMillis();
    /**
     * This stays 0 until wasSent runs.
     */
    private long mLastPositionMessage = 0;

    /**
     * This is false at construction, so a new beacon is ready to send.
     */
    private boolean mPositionTransmitted;

    /**
     * An age above 120000 ms makes timedOut return true.
     */
    private static final long mValidationTime = TimeUnit.MINUTES.toMillis(2);

    /**
     * Changing state to detect beacons, which can move to an other detector or vanish over time.
     */
    public enum State
    {
        NEW, UPDATED, DELETED, NOCHANGE;
    }

    private State mState = State.NEW;

    public Beacon()
    {
    }

    // ==============================================================================
    // methods
    // ==============================================================================

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o instanceof Beacon)
        {
            Beacon beacon = (Beacon) o;

            // The non-short-circuit & evaluates every comparison. Timestamp, state and RSSI are
            // included, so two sightings of one address are rarely equal; isSame is the match by
            // address.
            return Objects.equals(mName, beacon.getName()) &
                    Objects.equals(mAddress, beacon.getAddress()) &
                    Objects.equals(mType, beacon.getType()) &
                    Objects.equals(mTimestamp, beacon.getTimestamp()) &
                    Objects.equals(mState, beacon.getState()) &
                    Objects.equals(mRssi, beacon.getRssi()) &
                    Objects.equals(isBatteryLow(), beacon.isBatteryLow());
        }

        return false;
    }

    public boolean isSame(Beacon beacon)
    {
        // A null argument gives false; two beacons that both have null addresses count as the
        // same.
        return beacon != null && Objects.equals(mAddress, beacon.getAddress());
    }

    /**
     * other must be non-null, since its timestamp is read at once. Name, address and type stay
     * unchanged.
     */
    public void rediscovered(Beacon other)
    {
        mTimestamp = other.getTimestamp();
        setRssi(other.getRssi());

        if (other.mBatteryState != TeltonikaEye.BatteryState.UNKNOWN)
            mBatteryState = other.mBatteryState;

        setState(State.UPDATED);

        mPositionTransmitted = false;
    }


    /**
     * The comparison is strictly greater, so the beacon is still valid at exactly 120000 ms and
     * has timed out at 120001 ms.
     */
    public boolean timedOut()
    {
        return (System.currentTimeMillis() - mTimestamp) > mValidationTime;
    }

    // ==============================================================================
    // Setter
    // ==============================================================================

    public void setName(String name)
    {
        mName = name;
    }

    public void setAddress(String address)
    {
        mAddress = address;
    }

    public void setRssi(int rssi)
    {
        mRssi = rssi;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
    }

    public void setBatteryState(TeltonikaEye.BatteryState state)
    {
        mBatteryState = state;
    }

    public void setType(Type type)
    {
        mType = type;
    }

    public void setState(State state)
    {
        mState = state;
    }

    // ==============================================================================
    // Getter
    // ==============================================================================

    public String getName()
    {
        return mName;
    }

    public int getRssi()
    {
        return mRssi;
    }

    public String getAddress()
    {
        return mAddress;
    }

    /**
     * Removes every colon, so "AA:BB:CC" becomes "AABBCC"; an unset address throws
     * NullPointerException.
     */
    public String getStripedAddress()
    {
        return mAddress.replace(":", "");
    }

    public Long getTimestamp()
    {
        return mTimestamp;
    }

    public boolean isBatteryLow()
    {
        return mBatteryState == TeltonikaEye.BatteryState.LOW;
    }

    public Type getType()
    {
        return mType;
    }

    public State getState()
    {
        return mState;
    }

    public Long getLastPositionMessage()
    {
        return mLastPositionMessage;
    }

    public boolean isReadyToSend()
    {
        return !mPositionTransmitted;
    }

    /**
     * Records the send time and blocks sending until the next rediscovered call clears the flag.
     */
    public void wasSent()
    {
        mLastPositionMessage = System.currentTimeMillis();
        mPositionTransmitted = true;
    }

    /**
     * These fields are shared by all instances and rebuilt when the default locale changes.
     */
    private static Locale gLastLocale = null;
    private static SimpleDateFormat gSimpleDateFormat = null;
    private static Calendar gCalendar = null;

    /**
     * Under the class lock, drops the formatter and the calendar when the default locale differs
     * from the one last seen, then creates whichever is missing. The lambdas in toString use these
     * fields after the lock is released.
     */
    private static void prepareFormatAging()
    {
        synchronized (Beacon.class)
        {
            final Locale locale = Locale.getDefault();

            if (gLastLocale == null || gLastLocale.equals(locale) == false)
            {
                gLastLocale = locale;
                gSimpleDateFormat = null;
                gCalendar = null;
            }

            if (gSimpleDateFormat == null)
            {
                gSimpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                gSimpleDateFormat.setTimeZone(TimeZone.getDefault());
            }

            if (gCalendar == null)
            {
                gCalendar = Calendar.getInstance();
            }
        }
    }

    @Override
    public String toString()
    {
        // subtract the beacon time (normally in the past) from the current time to get the beacon age
        final Supplier<Long, String> beaconAge = (Long now) -> {
            // The age in milliseconds is set as an instant and printed as its time of day in the
            // default zone; in UTC, an age of 90000 ms prints as 00:01:30.
            gCalendar.setTimeInMillis(now - mTimestamp);
            Logger.get().d(TAG, "Name: " + getName() + " Now: " + now + " - Timestamp: " + mTimestamp);
            return String.format("%s", gSimpleDateFormat.format(gCalendar.getTime()));
        };

        // subtract the last position message time (normally in the past) from the current time to get its age
        final Supplier<Long, String> lastPositionMessageAge = (Long now) -> {
            // When nothing has been sent yet, mLastPositionMessage is 0, so the value printed is
            // the current time itself.
            gCalendar.setTimeInMillis(now - mLastPositionMessage);
            return String.format("%s", gSimpleDateFormat.format(gCalendar.getTime()));
        };

        // A single "now" is used for both ages, so they are measured from the same instant.
        final Long now = System.currentTimeMillis();

        prepareFormatAging();

        // Any Throwable raised while building the text yields "" instead of propagating.
        try
        {
            return new StringBuilder("Beacon(")
                    .append("Name: ").append(getName())
                    .append(" Address: ").append(getAddress())
                    .append(" RSSI: ").append(getRssi())
                    .append(" Timestamp: ").append(getTimestamp())
                    .append(" State: ").append(getState())
                    .append(" Age: ").append(beaconAge.supply(now))
                    .append(" Battery Low: ").append(isBatteryLow())
                    .append(" Last PositionMessage: ").append(lastPositionMessageAge.supply(now))
                    .append(" ReadyToSend: ").append(isReadyToSend())
                    .append(")").append((timedOut() ? " TimedOut!" : "")).append("\n")
                    .toString();
        }
        catch (Throwable ignore)
        {
        }
        return "";
    }
}
