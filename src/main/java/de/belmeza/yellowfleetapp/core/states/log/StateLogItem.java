package de.belmeza.yellowfleetapp.core.states.log;

import de.belmeza.yellowfleetapp.core.logging.ModuleLogItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class for a get state item data.
 */
@SuppressWarnings({"unused"})
public class StateLogItem implements ModuleLogItem
{
    // Both times hold the local date and time as a 14-digit yyyyMMddHHmmss number, not
    // milliseconds. 0 means unset.
    private long mRequestTime;
    private long mResponseTime;
    private int  mMode;
    private int  mUrl;
    private int  mResponseCode;
    private int  mReUse;

    /***********************************************************************************************
     * Constructor
     *
     * @param requestTime  Request time.
     * @param mode         Operation mode of the request.
     **********************************************************************************************/
    public StateLogItem(long requestTime, int mode)
    {
        // URL id 0 is the same value StateLog uses for an unknown URL.
        this(requestTime, mode, 0,0L ,0 );
    }

    /***********************************************************************************************
     * Constructor
     *
     * @param requestTime  Request time.
     * @param mode         Operation mode of the request.
     * @param url          URI of the request.
     **********************************************************************************************/
    public StateLogItem(long requestTime, int mode, int url)
    {
        this(requestTime, mode, url, 0L, 0);
    }

    /***********************************************************************************************
     * Constructor
     *
     * @param requestTime  Request time.
     * @param mode         Operation mode of the request.
     * @param url          URI of the request.
     * @param responseTime Response time.
     * @param responseCode Response status code.
     **********************************************************************************************/
    public StateLogItem(long requestTime, int mode, int url, long responseTime, int responseCode)
    {
        // Milliseconds are converted right away, so every stored time has one-second resolution,
        // and a value of 0 or less becomes 0.
        mRequestTime  = getTimestamp(requestTime);
        mMode         = mode;
        mUrl          = url;
        mResponseTime = getTimestamp(responseTime);
        mResponseCode = responseCode;
        mReUse        = 0;
    }

    /***********************************************************************************************
     * Constructor
     *
     * @param logData Log data string.
     **********************************************************************************************/
    public StateLogItem(String logData)
    {
        // These offsets follow the toString() layout. Request time is at 0-13, then ':' and mode
        // at 15-17, '-' and url at 19-21, a space and response time at 23-36, '-' and code at
        // 38-40, '-' and the reuse count from 42 to the end. A mode, url or code wider than three
        // digits or negative shifts the fields, and parsing then fails or misreads.
        mRequestTime  = Long.parseLong(logData.substring(0,14));
        mMode         = Integer.parseInt(logData.substring(15,18));
        mUrl          = Integer.parseInt(logData.substring(19,22));
        mResponseTime = Long.parseLong(logData.substring(23,37));
        mResponseCode = Integer.parseInt(logData.substring(38,41));
        // The reuse count is the last field and is read to the end, so it may grow beyond three
        // digits without breaking the layout.
        mReUse        = Integer.parseInt(logData.substring(42));
    }

    /***********************************************************************************************
     * Convert to log data string.
     *
     * @return Log data string.
     **********************************************************************************************/
    @Override
    public String toString()
    {
        // Fields are zero-padded to fixed widths so the String constructor can cut them at fixed
        // positions. Only the reuse count may exceed its width safely.
        return String.format(Locale.getDefault(),
                             "%014d:%03d-%03d %014d-%03d-%03d",
                             mRequestTime,
                             mMode,
                             mUrl,
                             mResponseTime,
                             mResponseCode,
                             mReUse);
    }

    /***********************************************************************************************
     * Get timestamp from timepstamp.
     * @param time Timestamp in ms.
     * @return Timestamp in format 'yyyyMMddHHmmss'.
     **********************************************************************************************/
    static public long getTimestamp(long time)
    {
        // The result uses the default time zone and drops milliseconds. An input of 0 or less
        // stays 0, so "unset" survives conversion. A new formatter is built on each call because
        // SimpleDateFormat is not thread-safe.
        return (time > 0L) ? Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(time)) : 0L;
    }

    /***********************************************************************************************
     * Get request time.
     * @return Request time.
     **********************************************************************************************/
    public long getRequestTime()
    {
        return mRequestTime;
    }

    /***********************************************************************************************
     * Get response time.
     * @return Response time.
     **********************************************************************************************/
    public long getResponseTime()
    {
        return mResponseTime;
    }

    /***********************************************************************************************
     * Change response time.
     * @param responseTime Response time.
     **********************************************************************************************/
    public void setResponseTime(long responseTime)
    {
        // The setter takes milliseconds, while getResponseTime() returns the formatted number.
        // Passing a getter result back in would format it as if it were milliseconds.
        this.mResponseTime = getTimestamp(responseTime);
    }

    /***********************************************************************************************
     * Get response code.
     * @return Response code.
     **********************************************************************************************/
    public int getResponseCode()
    {
        return mResponseCode;
    }

    /***********************************************************************************************
     * Change response code.
     * @param responseCode Response code.
     **********************************************************************************************/
    public void setResponseCode(int responseCode)
    {
        this.mResponseCode = responseCode;
    }

    /***********************************************************************************************
     * Increase re-use counter.
     **********************************************************************************************/
    public void reuse()
    {
        // The counter is unbounded; toString() pads it to at least three digits.
        mReUse++;
    }

    /***********************************************************************************************
     * Get operation mode.
     *
     * @return Operation mode.
     **********************************************************************************************/
    public int getMode()
    {
        return mMode;
    }

    /***********************************************************************************************
     * Get URL.
     *
     * @return URL id.
     **********************************************************************************************/
    public int getUrl()
    {
        return mUrl;
    }
}
