/*
 * Draws an on-screen back, keyboard, home and recent-apps bar when the configuration says the
 * device has no soft keys. Construction runs init, which inflates the bar, routes all four buttons
 * to onClick and registers onGlobalLayout on the activity's content view. onClick dispatches on
 * the view id, and onGlobalLayout swaps the back button for the keyboard button while the content
 * area has shrunk. The context must be an Activity, since init and onClick both cast it.
 */
package de.belmeza.yellowfleetapp.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.lang.reflect.Method;

/**
 * The NavigationBar application
 */
public class NavigationBarView extends RelativeLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener
{
    private static final String TAG = NavigationBarView.class.getSimpleName();

    /**
     * Since View.inflate returns its root when one is given, this ends up referring to this bar
     * itself; it stays null when init returns early.
     */
    private View mNavBarView;
    private View mContentView;
    private Context mContext;
    private ImageView mBtnBack;
    private ImageView mBtnBackIme;
    /**
     * Measured once in init, and 0 when the system dimension is not found.
     */
    private int mStatusBarHeight;

    /**
     * Create the NavigationBar view
     *
     * @param context The context
     */
    public NavigationBarView(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * Create view
     *
     * @param context The context
     * @param attrs   The atters
     */
    public NavigationBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Create view
     *
     * @param context  The context
     * @param attrs    The atters
     * @param defStyle The style
     */
    public NavigationBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void onClick(View v)
    {
        // Every button action shares this catch, so any failure is only logged and the user sees
        // nothing.
        try
        {
            // These are separate ifs rather than else-ifs, but the ids differ, so at most one
            // branch runs per click.
            if (v.getId() == R.id.ibtnBack)
            {
                ((Activity) mContext).onBackPressed();
            }

            if (v.getId() == R.id.ibtnBackIme)
            {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggling shows the keyboard when it is hidden and hides it when it is shown.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            if (v.getId() == R.id.ibtnHome)
            {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                mContext.startActivity(intent);
            }

            if (v.getId() == R.id.ibtnRecent)
            {
                // Toggle the recent apps through the hidden status bar service
                Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                // Fetches the binder registered under "statusbar" through a platform class that
                // the public SDK does not expose, so all of this is reached by reflection.
                Method getService = serviceManagerClass.getMethod("getService", String.class);
                IBinder retbinder = (IBinder) getService.invoke(serviceManagerClass, "statusbar");
                Class statusbarClass = Class.forName(retbinder.getInterfaceDescriptor());
                // Takes the first nested class of the binder's interface and expects it to offer a
                // static asInterface(IBinder).
                Class statusbarNestedClass = statusbarClass.getClasses()[0];
                Method asInterface = statusbarNestedClass.getMethod("asInterface", IBinder.class);
                // Wraps the raw binder in an interface object so that toggleRecentApps can be
                // invoked on it.
                Object statusbarObject = asInterface.invoke(null, retbinder);
                Method toggleRecentApps = statusbarClass.getMethod("toggleRecentApps");
                toggleRecentApps.setAccessible(true);
                toggleRecentApps.invoke(statusbarObject);
            }
        }
        catch (Exception e)
        {
            if (Logger.get().isEnabled())
            {
                Logger.get().a(TAG, "onClick()", e);
            }
        }
    }

    /**
     * Shows the keyboard button instead of the back button while the keyboard covers part of the screen.
     */
    @Override
    public void onGlobalLayout()
    {
        // Height of the root view
        int diff = mNavBarView.getRootView().getHeight();

        // Root view not measured yet
        if (diff == 0) return;

        // Get view bottom
        int bottom = mContentView.getHeight() + mNavBarView.getHeight() + mStatusBarHeight;

        // Tolerance of 30 pixels
        diff -= 30;

        // If the bottom is smaller than the "new" diff, then the keyboard is shown
        if (bottom < diff)
        {
            // Worked case: root 1280, status bar 48, bar 96, and content shrunk to 700 by the
            // keyboard give bottom 844 < 1250, so this branch runs.
            if (mBtnBackIme.getVisibility() != View.VISIBLE) mBtnBackIme.setVisibility(View.VISIBLE);
            if (mBtnBack.getVisibility() != View.GONE) mBtnBack.setVisibility(View.GONE);
        }
        else
        {
            // With content at the full 1136, bottom is 1280, which is not below 1250, so the
            // normal back button returns.
            if (mBtnBack.getVisibility() != View.VISIBLE) mBtnBack.setVisibility(View.VISIBLE);
            if (mBtnBackIme.getVisibility() != View.GONE) mBtnBackIme.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the NavigationBar
     *
     * @param context The context
     */
    private void init(Context context)
    {
        mContext = context;

        // Returning here leaves the bar empty and its fields null, and no layout listener is
        // registered.
        if (isInEditMode() || Device.get().isGarmin() || Device.get().isTomTom()) return;

        try
        {
            // Only devices without soft keys get the on-screen bar.
            if (!ConfigurationManager.App.getHasSoftkeys())
            {
                mNavBarView = View.inflate(context, R.layout.view_navigationbar, this);

                mBtnBack = mNavBarView.findViewById(R.id.ibtnBack);
                mBtnBackIme = mNavBarView.findViewById(R.id.ibtnBackIme);
                ImageButton btnHome = mNavBarView.findViewById(R.id.ibtnHome);
                ImageButton btnRecent = mNavBarView.findViewById(R.id.ibtnRecent);

                mBtnBack.setOnClickListener(this);
                mBtnBackIme.setOnClickListener(this);
                btnHome.setOnClickListener(this);
                btnRecent.setOnClickListener(this);

                mStatusBarHeight = getStatusBarHeight();
                // Casting to Activity throws for other contexts, and the catch below then hides
                // the bar.
                mContentView = ((Activity) mContext).findViewById(android.R.id.content);
                // Listening on the content view lets onGlobalLayout see its height change when the
                // keyboard opens.
                if (mContentView != null) mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

                setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            if (Logger.get().isEnabled())
            {
                Logger.get().a(TAG, "init()", e);
            }

            // Any failure while building the bar removes it from the layout rather than showing a
            // half-wired bar.
            setVisibility(View.GONE);
        }
    }

    /**
     * The statusbar height
     *
     * @return int The statusbar height
     */
    public int getStatusBarHeight()
    {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the dimension does not exist, so the height counts as 0.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
