/*
 * Listens for the system shutdown and reboot broadcasts and, for each, builds a PNAProcessor
 * number(18) entry with the INFO type and a fixed German text, then handles it at once; other
 * actions are ignored.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class OnShutdownReceiver extends BroadcastReceiver {

    // =============================================================================================
    // Public methods
    // =============================================================================================

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OnShutdownReceiver", "onReceive() " + ((intent==null)?"null":intent.toString()) );
        // A null intent or null action falls through, so equals() below cannot be called on a
        // missing action.
        if (intent != null && intent.getAction() != null) {
            try {
                if( intent.getAction().equals(Intent.ACTION_SHUTDOWN) ) {
                    PNAProcessor.number(18)
                            .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Gerät wird heruntergefahren.")
                            .handle();
                } else if( intent.getAction().equals(Intent.ACTION_REBOOT) ) {
                    PNAProcessor.number(18)
                            .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Gerät wird neu gestartet.")
                            .handle();
                }
            } catch (Exception e) {
                // Failures while building or handling the entry are logged and not rethrown out of
                // onReceive().
                Log.wtf("OnShutdownReceiver", "onReceive()", e);
            }
        }
    }
}
