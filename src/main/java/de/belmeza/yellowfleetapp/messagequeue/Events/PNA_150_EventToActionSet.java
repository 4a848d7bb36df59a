/*
 * Handles a !150 telegram for event-driven data capture. It closes any open forms, builds an
 * ActionOnEventSetting from the telegram values and saves it through PropertyManager. It then
 * checks every form the setting refers to against the settings provider. Forms that are not found
 * are reported together in one !18 error message, and a !151 "success" is sent afterwards in every
 * case. If processing throws, onPnaError answers with !151 "failed" and the exception message
 * instead.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.database.Cursor;
import android.net.Uri;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.util.Iterator;
import java.util.Set;

/**
 * Regelt das Verhalten bei !150-Eventsteuerung.
 */
public class PNA_150_EventToActionSet extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    
    private static final String TAG = "PNA_150_EventToActionSet";
    
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object obj) throws Throwable {
        
        Logger.get().d(TAG, "onEventProcessing()");
        
        // Alle derzeit eventuell angezeigten Formulare schliessen, um alles frisch aufzubauen
        Flow.instance().surePublish(FlowEvent.FORM_CLOSE_REQUIRED, null);
        
        // !150-Telegramm eventbasierte Datenerfassung
        final String[] values = Helper.getValues(obj);
        final ActionOnEventSetting action = new ActionOnEventSetting(values, PropertyManager.createReader());
        
        // Überprüfen, ob die Formulare beim Endgerät verfügbar sind
        final Set<String> forms = action.save(PropertyManager.createWriter()).getAllForms();
        
        // The explicit iterator lets found forms be removed from the set while looping, so
        // whatever is still in the set afterwards is missing on the device.
        for (Iterator<String> it = forms.iterator(); it.hasNext(); ) {
            final String form = it.next();
            try (final Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/70"), null, "title = ? AND position >= 0", new String[]{form}, null)) {
                // A form counts as present only when exactly one row of table 70 matches its title
                // with a non-negative position; zero or several matching rows leave it in the set.
                if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                    it.remove();
                }
            } catch (Throwable ignore) {
            }
        }
        
        if (!forms.isEmpty()) {
            
            // For missing forms A and B the message becomes: Formular(e) 'A' 'B' nicht vorhanden.
            final StringBuilder formName = new StringBuilder("Formular(e)");
            
            for (String form : forms) {
                formName.append(" '").append(form).append("'");
            }
            
            // Event kann nicht eingesetzt werden, da Formular  nicht auf Endgerät vorhanden
            PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.ERROR.toPna(), formName.append(" nicht vorhanden.").toString()).handle();
        }
        
        // Erfolgreich zurückmelden
        
        PNAProcessor.number(151).addValues("success").handle();
        return null;
    }
    
    @Override
    public boolean onPnaError(int pna, Throwable e) throws Throwable {
        PNAProcessor.number(151).addValues("failed", e.getMessage()).handle();
        return true;
    }
}
