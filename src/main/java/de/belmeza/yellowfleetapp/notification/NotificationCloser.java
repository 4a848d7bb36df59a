/*
 * A background thread that calls the listener once both of two conditions hold: a minimum time has
 * passed and the vehicle is moving faster than a speed limit. After start(), run() wakes each
 * second, counts that second, reads the current GpsTracker point and converts its speed to km/h.
 * When both conditions hold it calls onTimeReached once and ends. resetTimeout restarts the count,
 * and stopThread ends the loop at the next check.
 */
package de.belmeza.yellowfleetapp.notification;

import android.content.Context;

import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.logger.Logger;

public class NotificationCloser extends Thread
{
    private static final String TAG = "NotificationCloser";

    private final OnTimeReachedListener mListener;
    private final int                   mTimeoutLimit;    // Seconds
    private final int                   mSpeedLimit;      // km/h
    private       int                   mTimeoutCounter;  // Seconds
    private       boolean               mRunFlag;


    public NotificationCloser(Context context, OnTimeReachedListener listener, int timeLimit, int speedLimit)
    {
        mListener     = listener;
        mTimeoutLimit = timeLimit;
        mSpeedLimit   = speedLimit;
    }

    public boolean isRunning()
            { return mRunFlag; }

    public void stopThread()
    {
        Logger.get().d(TAG, "stopThread()");
        mRunFlag = false;
    }

    public void resetTimeout()
    {
        Logger.get().d(TAG, "resetTimeout()");
        mTimeoutCounter = 0;
    }

    @Override
    public void run()
    {
        Logger.get().d(TAG, "run() Starts... TimeoutLimit: " + mTimeoutLimit + " SpeedLimit: " + mSpeedLimit);

        mRunFlag        = true;
        mTimeoutCounter = 0;

        try
        {
            int recoverSpeedTimeout = 0;
            int lastSpeed           = -1;

            while (mRunFlag)
            {
                Thread.sleep(1000);
                mTimeoutCounter++;

                final GpsPoint point = GpsTracker.instance().now();

                int speed = 0;

                // Log a missing location at most once every 60 seconds
                if (!point.isValid())
                {
                    // After a log the value is set to 60 and counted down once per tick, so while
                    // the location stays missing the message repeats every 61 ticks. A valid point
                    // resets it, so the next loss is logged at once.
                    if (recoverSpeedTimeout <= 0)
                    {
                        Logger.get().i(TAG, "run() No location available");
                        recoverSpeedTimeout = 60;
                    }
                    else
                    {
                        recoverSpeedTimeout--;
                    }
                }

                if (point.isValid())
                {
                    recoverSpeedTimeout = 0;
                    // The speed is multiplied by 3.6 to give km/h, so 12.5 becomes 45. A missing
                    // point leaves speed at 0, which never exceeds a limit of 0 or more.
                    speed               = Math.round(point.getSpeed() * 3.6f);
                }

                if (speed != lastSpeed)
                {
                    Logger.get().d(TAG, "run() TimeoutCounter: " + mTimeoutCounter + " Speed: " + speed);
                    lastSpeed = speed;
                }

                // Both conditions must hold on the same tick. With limits of 30 s and 20 km/h,
                // driving at 50 km/h at second 10 does nothing, and the listener fires at second
                // 30 or later while the speed is still above 20.
                if ((speed > mSpeedLimit) && (mTimeoutCounter >= mTimeoutLimit))
                {
                    mListener.onTimeReached();
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().d(TAG, "run()", e);
        }
        finally
        {
            mRunFlag = false;
        }

        Logger.get().d(TAG, "run() Stops");
    }

    public interface OnTimeReachedListener
    {
        void onTimeReached();
    }
}
