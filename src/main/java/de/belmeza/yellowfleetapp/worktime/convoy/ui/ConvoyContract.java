/*
 * Launches ConvoyActivity with the current convoy and the confirmed master, and turns its result
 * into a ConvoyContractParam.Out, or null when the edit was not accepted.
 */
package de.belmeza.yellowfleetapp.worktime.convoy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;

public class ConvoyContract extends ActivityResultContract<ConvoyContractParam.In, ConvoyContractParam.Out> {

    @Override
    public Intent createIntent(Context context, ConvoyContractParam.In input) {
        // The list is copied into an ArrayList because the parcelable-list extra requires that
        // type.
        return new Intent(context, ConvoyActivity.class)
                .putParcelableArrayListExtra(ConvoyActivity.PARAM_KEY_CONVOY_INPUT, new ArrayList<>(input.mConvoy))
                .putExtra(ConvoyActivity.PARAM_KEY_CONVOY_MASTER, input.mConfirmedMaster);
    }

    @Override
    public ConvoyContractParam.Out parseResult(int resultCode, Intent intent) {
        if(resultCode != Activity.RESULT_OK || intent == null)
            return null;

        // A missing forwarding extra is read as true.
        return new ConvoyContractParam.Out(intent.getParcelableArrayListExtra(ConvoyActivity.PARAM_KEY_CONVOY_OUTPUT),
                       intent.getBooleanExtra(ConvoyActivity.PARAM_KEY_CONVOY_FORWARDING, true));
    }
}
