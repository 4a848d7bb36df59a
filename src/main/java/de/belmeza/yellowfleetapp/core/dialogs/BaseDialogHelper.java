/*
 * Finds a DialogFragment in a FragmentManager by a tag derived from the caller's tag, and lets
 * callers show it, check whether it is visible, dismiss it, or test whether it exists. The manager
 * and the derived tag are fixed in the constructor and shared by every method, each of which looks
 * the fragment up again. If the constructor's show flag is set, show() is called right away.
 */
package de.belmeza.yellowfleetapp.core.dialogs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.belmeza.yellowfleetapp.logger.Logger;

public class BaseDialogHelper
{
    private static final String TAG = "BaseDialogHelper";

    /** State that should be restored */
    private static final String BUNDLE_DIALOG = "save_state_%s_dialog";

    /** Saved fragment manager */
    private FragmentManager mFragmentManager;
    /** The searching tag */
    private String mSavedStateTag;

    public BaseDialogHelper(FragmentManager manager, String tag, boolean show, Bundle state)
    {
        mFragmentManager = manager;

        // The caller's tag is placed into BUNDLE_DIALOG; for example, "edit" becomes
        // "save_state_edit_dialog", and this same key is used for both the bundle check and the
        // fragment lookup.
        mSavedStateTag = String.format(BUNDLE_DIALOG, tag);

        if (state != null && state.containsKey(mSavedStateTag))
            manager.getFragment(state, mSavedStateTag);

        if (show)
            this.show();
    }


    public String getTag()
    {
        return mSavedStateTag;
    }

    private DialogFragment getFragment()
    {
        return (DialogFragment) mFragmentManager.findFragmentByTag(mSavedStateTag);
    }


    /**
     * Shows the dialog for this presenter if not already shown.
     */
    public boolean show()
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "show()");

        boolean isShown = false;

        try
        {
            DialogFragment fragment = getFragment();

            // When no fragment is registered under the tag, nothing is shown and the method
            // returns false.
            if (fragment != null)
            {
                isShown = isShowing(fragment);
                // A fragment that is neither showing nor detached is left alone and reported as
                // not shown.
                if (!isShown && fragment.isDetached())
                {
                    fragment.show(mFragmentManager, mSavedStateTag);
                    isShown = true;
                }

                if (Logger.get().isEnabled())
                    Logger.get().d(TAG, "show() = " + isShown);
            }
        }
        catch(Exception e)
        {
            Logger.get().e(TAG, "show()", e);
        }

        return isShown;
    }


    /**
     * Checks if the dialog is already visible.
     */
    public boolean isShowing()
    {
        return isShowing(getFragment());
    }


    private boolean isShowing(DialogFragment fragment)
    {
        try
        {
            // A fragment with no Dialog yet counts as showing, so dismiss() will still call
            // dismiss() on it.
            return fragment != null && (fragment.getDialog() == null || fragment.getDialog().isShowing());
        }
        catch(Exception e)
        {
            Logger.get().e(TAG, "isShowing()", e);
            return false;
        }
    }


    /**
     * Dismisses the dialog.
     *
     * @return <code>true</code> if the dialog was showing
     */
    public boolean dismiss()
    {
        DialogFragment fragment = getFragment();

        if (isShowing(fragment))
        {
            fragment.dismiss();
            return true;
        }

        return false;
    }


    /**
     * Check if the dialog exists
     *
     * @return <code>true</code> if the dialog fragment exists
     */
    public boolean exists()
    {
        return getFragment() != null;
    }
}
