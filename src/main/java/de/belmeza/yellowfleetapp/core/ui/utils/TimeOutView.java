package de.belmeza.yellowfleetapp.core.ui.utils;

import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * A frame that restarts a check_interval countdown on touches and when the list comes to rest. At
 * each expiry it asks the supplier whether to keep running.
 */
public class TimeOutView extends FrameLayout implements DefaultLifecycleObserver
{
    private static final String TAG = "TimeOutView";

    private final Producer<Boolean> mSupplier;
    private final CountDownTimer mCountDownTimer;
    private final RecyclerView mRecycler;

    /**
     * -1 before the first resume, 1 while resumed, 0 while paused.
     */
    private int mAlive = -1;

    /** scroll listener to block execution until scroll stops */
    private final RecyclerView.OnScrollListener mScroller = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
        {
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                restartTimer();
                return;
            }

            // Any scroll state other than idle stops the countdown, so no timeout fires
            // mid-scroll.
            mCountDownTimer.cancel();
        }
    };


    /**
     * The constructor of the time out view.
     * @param fragment       The owning fragment.
     * @param res_id         The resource to load.
     * @param root           The root view.
     * @param inflater       The inflater used to load the resource.
     * @param check_interval The interval at which the {@code supplier} is called.
     * @param recycler_idd   The view id of the recyclerview in order to have a listener regarding a scrolling activity.
     * @param supplier       The verification provider that is decisive on whether the timeout is extended.<br>
     *                       The producer can also be used as an activity status hook. On an exception in the function the timer will not be restarted.
     */
    public TimeOutView(Fragment fragment, int res_id, ViewGroup root, LayoutInflater inflater, int check_interval, int recycler_idd, Producer<Boolean> supplier)
    {
        super(fragment.getContext());
        Logger.get().d(TAG, "TimeOutView()");

        mSupplier = supplier;

        fragment.getLifecycle().addObserver(this);
        View view = inflater.inflate(res_id, root, false);

        this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(view);

        // The tick interval equals the duration, so only onFinish matters. With 30000 the supplier
        // is checked every 30 s.
        mCountDownTimer = new CountDownTimer(check_interval, check_interval)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // We do not use this here
            }

            @Override
            public void onFinish()
            {
                Logger.get().d(TAG, "TIMEOUT");
                try
                {
                    // Re-armed only while resumed and when the supplier returns true. False or an
                    // exception leaves the timer stopped until the next touch, idle scroll or
                    // resume.
                    if (mAlive > 0 && mSupplier.make()) restartTimer();
                }
                catch (Throwable ignore)
                {
                    // NOOP
                }
            }
        };

        // Add scroll listener to RecyclerView
        if (recycler_idd != 0)
        {
            // A non-zero id must name a RecyclerView inside the inflated layout.
            mRecycler = view.findViewById(recycler_idd);
            mRecycler.addOnScrollListener(mScroller);
        }
        else
            mRecycler = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Touches count as activity once the fragment has been resumed at least once, even while
        // paused.
        if (mAlive >= 0)
            restartTimer();

        // Returning false leaves every touch to the children.
        return false;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner)
    {
        restartTimer();
        mAlive = 1;
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner)
    {
        mAlive = 0;
        mCountDownTimer.cancel();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner)
    {
        if (mRecycler != null)
            mRecycler.removeOnScrollListener(mScroller);

        mCountDownTimer.cancel();
        owner.getLifecycle().removeObserver(this);
    }

    private void restartTimer()
    {
        mCountDownTimer.cancel();
        mCountDownTimer.start();
    }
}
