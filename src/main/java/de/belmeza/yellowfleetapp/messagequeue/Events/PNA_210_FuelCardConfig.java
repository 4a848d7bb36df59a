/*
 * Replaces the fuel card configuration from a !210 telegram. values[5] holds XML, and parse210
 * turns each c element into a FuelCardTable item. Table 40 of the settings provider is then
 * cleared and refilled. The XML is echoed back in a !210 reply with status 0 and
 * EventNotifications.fuelConfig is triggered; errors produce a !210 reply with status 1 and the
 * message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.FuelCardTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Regelt !210 Verhalten
 */
public class PNA_210_FuelCardConfig extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    
    private static final String TAG = "PNA_210_FuelCardConfig";
    
    
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object obj) throws Throwable {
        
        Logger.get().d(TAG, "onEventProcessing()");
        
        final String[] values = Helper.getValues(obj);
        
        Helper.testValueCount(TAG, 210, values, 7);
        
        // Xml-Inhalt für die Tankkarten verarbeiten.
        final String            xml   = values[5];
        // Parsing happens before the delete, so malformed XML, a non-numeric id or an overlong
        // title throws while the old fuel cards are still stored.
        final List<FuelCardTable> table = parse210(xml);
        
        // Löschen von allem
        YellowFleetApp.getAppContext().getContentResolver().delete(Uri.parse(SettingsProvider.CONTENT_URI + "/40"), null, null);
        
        // Alles wieder hinzufügen
        for (FuelCardTable l : table) {
            YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/40"), l.prepareItem());
        }
        
        // Erfolgreich zurückmelden.
        
        PNAProcessor.number(210).addValues(0, xml).handle();
        EventNotifications.fuelConfig();
        
        return null;
    }
    
    @Override
    public boolean onPnaError(int pna, Throwable e) throws Throwable {
        Logger.get().a(TAG, "onEventProcessing()", e);
        PNAProcessor.number(210).addValues(1, e.getMessage()).handle();
        return true;
    }
    
    
    /**
     * Reads every element named c anywhere in the document, taking its id attribute as an integer
     * and its t attribute as the title; for example, <c id="3" t="Card"/> yields item 3 titled
     * Card. An XML with no c elements returns an empty list, which makes the handler clear all
     * fuel cards.
     */
    public static List<FuelCardTable> parse210(String strXml) throws Exception {
        final DocumentBuilder dbf = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final InputSource     is  = new InputSource();
        
        is.setCharacterStream(new StringReader(strXml));
        
        final Document        doc    = dbf.parse(is);
        final List<FuelCardTable> out    = new ArrayList<>();
        final NodeList        nodeLst = doc.getElementsByTagName("c");
        
        for (int i = 0; i < nodeLst.getLength(); i++) {
            final Node    fstNode = nodeLst.item(i);
            final Element e       = (Element) fstNode;
            final int     id      = Integer.parseInt(e.getAttribute("id"));
            final String  title   = e.getAttribute("t");
            
            // A title longer than 10 characters rejects the entire XML, not just that card.
            if (title.length() > 10) {
                throw new IllegalArgumentException("Incorrect length of title.");
            }
            out.add(FuelCardTable.getItem(id, title));
        }
        return out;
    }
}
