/*
 * Activity result contract that starts HistorySurface with a fragment class to show, a list of
 * person keys and an optional master, all carried as intent extras; it reports no result.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.core.driver.Driver;

import java.util.ArrayList;

public class HistoryContract extends ActivityResultContract<HistoryContract.Input, Void> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, HistoryContract.Input pInput) {
        // Input.build is private but reachable here because both classes share the outer class.
        return pInput.build(context);
    }

    @Override
    public Void parseResult(int resultCode, Intent intent) {
        // The result code and returned intent are ignored, so callers always get null.
        return null;
    }

    //==========================================================================================
    //==========================================================================================

    public static class Input {
        private final Class<? extends Fragment> mTarget;
        private final ArrayList<String> mKeys;
        private final Driver.Storage mMaster;

        /**
         * pMaster may be null; it is passed on as the ARG_MASTER extra without a check.
         */
        public Input(@NonNull Class<? extends Fragment> pTarget, @NonNull ArrayList<String> pKeys, @Nullable Driver.Storage pMaster) {
            mTarget = pTarget;
            mKeys   = pKeys;
            mMaster = pMaster;
        }

        //------------------------------------------------------------------------------------------

        private Intent build(@NonNull Context context) {
            return new Intent(context, HistorySurface.class)
                        .putExtra(HistorySurface.ARG_HISTORY_UI, mTarget)
                        .putStringArrayListExtra(HistorySurface.ARG_PERSONS, mKeys)
                        .putExtra(HistorySurface.ARG_MASTER, mMaster);
        }
    }
}
