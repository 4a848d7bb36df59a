/*
 * Describes one app module: its flag, sort order, type, icon, title resource and optional
 * activity, fragment, observer and overlay classes. Title text is resolved on demand, falling back
 * to the application context when no context is given. doAction and launchWithArguments start the
 * activity only when an activity class exists. Both swallow launch failures, but only doAction
 * logs them.
 */
package de.belmeza.yellowfleetapp.core.module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.CoreUtils;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

public class ModuleItem {
    private final static String TAG = "ModuleManager-Item";

    /**
     * Result of doAction; this class only ever returns NOTHING.
     */
    public enum ResponseOnAction {
        NOTHING,
        CLOSE_UI
    }

    private final long mFlag;
    private final int mSort;
    private final int mType;
    private final int mIcon;
    /**
     * The only mutable field, changed through setTitleRes.
     */
    private int mTitleRes;
    private final Class<?> mActivity;
    private final Class<?> mFragment;
    private final Class<? extends ModuleObserver> mObserver;
    private final Class<? extends ModuleManager.OverlayCondition> mOverlay;

    public ModuleItem(long flag, int sort, int type, int icon, int titleRes, Class<?> activityClass, Class<?> fragmentClass, Class<? extends ModuleObserver> observer, Class<? extends ModuleManager.OverlayCondition> overlay) {
        mFlag = flag;
        mSort = sort;
        mType = type;
        mIcon = icon;
        mTitleRes = titleRes;
        mActivity = activityClass;
        mFragment = fragmentClass;
        mObserver = observer;
        mOverlay = overlay;
    }

    public long getFlag()                                       { return mFlag; }
    public int getSort()                                        { return mSort; }
    public int getType()                                        { return mType; }
    public void setTitleRes(int titleRes)                       { mTitleRes = titleRes; }
    /**
     * A title resource id that does not exist makes Android's getString throw
     * Resources.NotFoundException.
     */
    public String getTitleText(Context context)                 { return (context == null ? YellowFleetApp.getAppContext().getString(mTitleRes) : context.getString(mTitleRes)); }
    public int getTitleRes()                                    { return mTitleRes; }
    public int getIcon()                                        { return mIcon; }
    public Class<?> getActivityClass()                          { return mActivity; }
    /**
     * Returns null when no fragment class was given. Otherwise CoreUtils builds the instance, and
     * the method is declared to throw, so callers must handle construction failure.
     */
    public Fragment instantiateFragment() throws Exception      { return (mFragment == null ? null : CoreUtils.constructSuperInstance(mFragment, Fragment.class)); }
    public Class<? extends ModuleObserver> getObserverClass()   { return mObserver; }
    public Class<? extends ModuleManager.OverlayCondition> getOverlay()    { return mOverlay; }

    protected Intent getIntent(Context context) {
        return mActivity != null ? new Intent(context, mActivity) : null;
    }

    private boolean canStart() { return mActivity != null; }

    /**
     * True exactly when canStart is false.
     */
    public boolean isEmpty() { return getActivityClass() == null; }

    /**
     * Does nothing for a null context or a missing activity class, and logs rather than rethrows
     * launch errors.
     */
    public ResponseOnAction doAction(Context context) {
        try {
            if (context != null && canStart()) {
                context.startActivity(getIntent(context));
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "doAction()", e);
        }
        return ResponseOnAction.NOTHING;
    }

    /**
     * Only String values are copied: ("id","7") and ("n",5) give a bundle holding just id, and
     * other types are silently dropped.
     */
    @SafeVarargs
    public final void launchWithArguments(Context context, Pair<String, ?>... parameter) {
        Bundle bundle = new Bundle();

        for (Pair<String, ?> pair : parameter) {
            if(pair.second instanceof String) {
                String value = (String)pair.second;
                bundle.putString(pair.first, value);
            }
        }

        try {
            if (canStart()) {
                Intent intent = getIntent(context);
                if (!bundle.isEmpty()) {
                    // Extras that getIntent already set are copied in last, so they win over a
                    // parameter with the same key.
                    Bundle extra = intent.getExtras();
                    if (extra != null) {
                        bundle.putAll(extra);
                    }
                    intent.putExtras(bundle);
                }
                context.startActivity(intent);
            }
        } catch (Throwable ignore) {}
    }
}
