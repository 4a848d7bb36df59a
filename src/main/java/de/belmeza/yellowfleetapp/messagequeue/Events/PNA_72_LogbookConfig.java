/*
 * Replaces the stored logbook settings with the entries from an XML config carried in a message,
 * then acknowledges it. onEventProcessing parses the XML with parse72 first, and only then deletes
 * every row under settings URI "/10" and inserts one row per parsed entry. Success is answered
 * with status 0 and the config echoed back, followed by EventNotifications.logBook. When
 * processing throws, onPnaError answers the same message number with status 1 and the exception
 * message. It returns true.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.LogbookTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PNA_72_LogbookConfig extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {

    private static final String TAG = "Logbook-PNA72";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        final String[] values = Helper.getValues(argument);

        // The message is expected to have 7 values; the config sits at index 5.
        Helper.testValueCount(TAG, 72, values, 7);

        final String config = values[5];

        // Parsing runs before the delete, so malformed XML throws here and the existing logbook
        // rows stay untouched.
        List<LogbookTable> list = parse72(config);
        // Delete-then-insert makes the new list a full replacement: entries missing from the
        // config are gone afterwards, and an XML with no "e" elements leaves the table empty.
        YellowFleetApp.getAppContext().getContentResolver().delete(Uri.parse(SettingsProvider.CONTENT_URI + "/10"), null, null);
        for (LogbookTable b: list) {
            YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/10"), b.prepareItem());
        }

        // The acknowledgement carries status 0 and the config string unchanged.
        PNAProcessor.number(72)
                .addValues( 0, config )
                .handle();

        EventNotifications.logBook();

        return null;
    }

    @Override
    public boolean onPnaError(int event, Throwable throwable) throws Throwable {
        Logger.get().e(TAG, "onEventProcessing()", throwable);

        PNAProcessor.number(72)
                .addValues( 1, throwable.getMessage() )
                .handle();

        return true;
    }

    /**
     * Collects every element named "e" at any depth, in document order, and builds one
     * LogbookTable per element from its "id", "i" and "t" attributes. For example, an element with
     * id="3" gives getItem(3, its "i" text, its "t" text). A missing "id" reads as an empty
     * string, so Integer.parseInt throws and the whole parse fails.
     */
    public static List<LogbookTable> parse72( String xml ) throws Exception {

        final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it (no external entities)
        try {
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        final DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
        final InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(xml));
        // parse throws on malformed XML, and the caller then reports the error through onPnaError.
        final Document doc = documentBuilder.parse(inputSource);

        List<LogbookTable> list = new ArrayList<>();
        Element eElement;

        NodeList nList = doc.getElementsByTagName("e");
        for (int i = 0; i < nList.getLength(); i++) {
            eElement = (Element) nList.item(i);

            list.add(LogbookTable.getItem( Integer.parseInt(eElement.getAttribute("id")), eElement.getAttribute("i"), eElement.getAttribute("t")));
        }

        return list;
    }
}
