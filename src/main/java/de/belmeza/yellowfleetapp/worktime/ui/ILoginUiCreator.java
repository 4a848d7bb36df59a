/*
 * Parcelable factory for a login fragment, with flags for enforced immediate results and the
 * confirmation default, plus the model class it uses.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;

/*package*/ interface ILoginUiCreator extends Parcelable
{
    @NonNull Fragment createProperlyLoginUI( boolean enforcedImmediate );
    boolean useEnforceImmediateResult();
    boolean confirmationDefault();

    Class<? extends FlowHolder> currentModel();
}
