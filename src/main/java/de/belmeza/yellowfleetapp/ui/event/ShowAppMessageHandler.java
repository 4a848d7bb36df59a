/*
 * Shows a title and message pair from the event data as a dialog with a single OK button that
 * cannot be cancelled. The dialog is built on the application context and drawn as an overlay
 * window.
 */
package de.belmeza.yellowfleetapp.ui.event;

import android.os.Build;
import android.view.WindowManager;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.util.Objects;

public class ShowAppMessageHandler extends IEventHandler<Void> {
    public ShowAppMessageHandler() {
    }

    // -----------------------------------------------------------------------------------------------------------------------

    @Override
    public Void onEventProcessing(Graph.Completer<?> aCompleter, String aEventName, Object aData) {
        // Unchecked cast: aData must be a Pair whose first value is the title and whose second
        // value is the message.
        Pair<String, String> lText = (Pair<String, String>)aData;

        AlertDialog lDialog = new AlertDialog.Builder(
                                YellowFleetApp.getAppContext(), 
                                R.style.Theme_AppCompat_Light_Dialog)
                              .setTitle(lText.first).setMessage(lText.second)
                              .setPositiveButton(android.R.string.ok, null)
                              .setCancelable(false)
                              .create();

        // A dialog created from the application context has no activity window to attach to, so
        // its window type is set to a system overlay type. Before Android O that is
        // TYPE_SYSTEM_ERROR, and from O onward it is TYPE_APPLICATION_OVERLAY. Displaying these
        // types requires the overlay permission.
        Objects.requireNonNull(lDialog.getWindow()).setType((Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        lDialog.show();

        return null;
    }
}
