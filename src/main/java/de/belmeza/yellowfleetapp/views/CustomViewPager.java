package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The CustomViewPager
 */
public class CustomViewPager extends ViewPager {

    /**
     * Starts enabled, so the pager pages like a plain ViewPager until setSwiping(false).
     */
    private boolean mSwiping = true;

    /**
     * Create Object
     *
     * @param context The Context
     * @param attrs   The attributes
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create Object
     *
     * @param context The Context
     */
    public CustomViewPager(Context context) {
        super(context);
    }

    /**
     * Enabled or Disable paging
     *
     * @param enabled TRUE for enabled paging, FALSE for not
     */
    public void setSwiping(boolean enabled) {
        mSwiping = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false never steals the gesture, so child pages still receive their touches
        // while paging is off.
        if (!mSwiping) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false ignores drags; only the touch path is blocked, and setCurrentItem is not
        // affected by this override.
        if (!mSwiping) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }


}
