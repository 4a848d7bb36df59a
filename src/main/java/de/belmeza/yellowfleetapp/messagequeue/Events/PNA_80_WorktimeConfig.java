/*
 * Replaces the stored worktime settings with entries parsed from an XML config in a message, then
 * acknowledges it. onEventProcessing requires exactly 7 values and parses values[5] with parse80.
 * Only after a successful parse does it delete all rows under settings URI "/20" and insert one
 * row per entry. It then replies with status 0 and the config, and fires
 * EventNotifications.workTimeConfig. Any exception, including a validation failure in parse80,
 * reaches onPnaError. That method replies to PNA 80 with status 1 and the message, and returns
 * true.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.WorktimeTable;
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

public class PNA_80_WorktimeConfig extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {

    private static final String TAG = "PNA_80_WorktimeConfig";

    @Override
    public Void onEventProcessing(final Graph.Completer<?> completer, final String event, final Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        final String[] values = Helper.getValues(argument);

        Helper.testValueCount(TAG, 80, values, 7);

        // Anything other than exactly 7 values is rejected before the config is read.
        if (values.length != 7)
            throw new Exception("Incorrect length of PNA 80 message.");

        final String config = values[5];

        // Parse and validation come before the delete, so one bad entry leaves the old worktime
        // rows in place.
        List<WorktimeTable> list = parse80(config);

        // The delete is not conditional, so a config with no "b" elements clears the table.
        YellowFleetApp.getAppContext().getContentResolver().delete(Uri.parse(SettingsProvider.CONTENT_URI + "/20"), null, null);
        for (WorktimeTable b: list) {

            YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/20"), b.prepareItem());
        }

        PNAProcessor.number(80)
                .addValues(0, config )
                .handle();

        EventNotifications.workTimeConfig();

        return null;
    }

    @Override
    public boolean onPnaError(final int event, final Throwable throwable) throws Throwable {
        Logger.get().e(TAG, "onEventProcessing()", throwable);

        PNAProcessor.number(80)
                .addValues(1, throwable.getMessage() )
                .handle();

        return true;
    }

    /**
     * Reads every element named "b" at any depth, in document order. Each one takes attributes
     * "id" (int), "k" (key), "a" (short) and "t" (title), and all of them are validated before the
     * list is returned. One failing element aborts the whole parse, so the caller never gets a
     * partial list.
     */
    public static List<WorktimeTable> parse80( final String xml ) throws Exception {

        final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it (no external entities)
        try {
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        final DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
        final InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(xml));
        final Document doc = documentBuilder.parse(inputSource);

        List<WorktimeTable> list = new ArrayList<>();
        Element eElement;
        int id;
        String  key, title;
        short active;

        NodeList nList = doc.getElementsByTagName("b");
        for (int i = 0; i < nList.getLength(); i++) {
            eElement = (Element) nList.item(i);
            // A missing "id" or "a" attribute reads as an empty string, and parseInt or parseShort
            // then throws NumberFormatException.
            id = Integer.parseInt(eElement.getAttribute("id"));
            key = eElement.getAttribute("k");
            active = Short.parseShort(eElement.getAttribute("a"));
            title = eElement.getAttribute("t");

            // Only 0 and 1 pass. For example, a="2" or a="-1" throws, while a="1" is kept.
            if((active < 0) || (active > 1))
                throw new IllegalArgumentException("Incorrect key value.");

            // The key may have at most 10 characters, so an 11-character key throws; an empty key
            // passes.
            if(key.length() > 10)
                throw new IllegalArgumentException("Incorrect length of key.");

            // The title may have at most 20 characters; 21 or more throws.
            if(title.length() > 20)
                throw new IllegalArgumentException("Incorrect length of title.");

            list.add(WorktimeTable.getItem(id, key, active, title));
        }
        return list;
    }
}
