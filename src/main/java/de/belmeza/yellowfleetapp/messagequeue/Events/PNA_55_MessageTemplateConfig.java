/*
 * Replaces the stored message templates with those sent in message 55. Field 5 holds XML whose e
 * elements carry an id attribute and a title attribute t. parse55 turns them into
 * MessageTemplateTable items before anything is deleted, so a malformed message throws, reaches
 * onPnaError with reply code 1 and leaves the old templates untouched. After a successful parse,
 * all rows under the provider path ending in 50 are removed and the new ones inserted. The XML is
 * then echoed back with code 0 and a notification is raised.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.MessageTemplateTable;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PNA_55_MessageTemplateConfig extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
private static final String TAG = "PNA_55_MessageTemplateConfig";

/**
 * Empfang einer Meldungsvorlage im XML Format
 *
 * @param data   Inhalt
 */
@Override
public Void onEventProcessing( final Graph.Completer<?> completer, final String inItem, final Object data ) throws Throwable
{
	Logger.get().d( TAG, "onEventProcessing()" );

	// Get data
	final String[] parts = Helper.getValues( data );
	Helper.testValueCount( TAG, 55, parts, 7 );

	final String xml = parts[5];

	// Parse templates
	final List<MessageTemplateTable> templates = parse55( xml );

	// An empty XML string parses to an empty list, so this clears all templates and inserts none.
	YellowFleetApp.getAppContext().getContentResolver().delete( Uri.parse( SettingsProvider.CONTENT_URI + "/50" ), null, null );

	for( MessageTemplateTable template : templates )
	{
		YellowFleetApp.getAppContext().getContentResolver().insert( Uri.parse( SettingsProvider.CONTENT_URI + "/50" ), template.prepareItem() );
	}

	// Send response
	PNAProcessor.number( 55 ).addValues( 0, xml ).handle();

	EventNotifications.textMessageTemplates();

	return null;
}

@Override
public boolean onPnaError( int pna, Throwable e ) throws Throwable
{
	// Sends the failure reply and returns true, for any PNA number passed in.
	Logger.get().e( TAG, "onEventProcessing()", e );
	PNAProcessor.number( 55 ).addValues( 1, e.getMessage() ).handle();
	return true;
}

// ========================================== Utilities ==============================================
public static List<MessageTemplateTable> parse55( final String xml ) throws Exception
{
	final List<MessageTemplateTable> templates = new ArrayList<>();

	// Empty input skips the parser entirely and yields an empty list.
	if( !xml.isEmpty() )
	{
		final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		// Set source as stream
		final InputSource is = new InputSource();
		is.setCharacterStream( new StringReader( xml ) );

		// Parse document
		final Document doc = builder.parse( is );

		// Get messages
		final NodeList messages = doc.getElementsByTagName( "e" );

		// Parse messages
		for( int i = 0; i < messages.getLength(); i++ )
		{
			final Element element = (Element) messages.item( i );

			// A missing id attribute yields an empty string, so parseInt throws and the whole
			// message is rejected.
			final int id = Integer.parseInt( element.getAttribute( "id" ) );

			final String title = element.getAttribute( "t" );

			// Titles must be 1 to 50 characters long. One bad title rejects the whole list; for
			// example, a 51-character title throws even when all other titles are valid.
			if( !title.isEmpty() && title.length() <= 50 )
				templates.add( MessageTemplateTable.getItem( id, title ) );
			else
				throw new IllegalArgumentException( "Incorrect length of title." );
		}
	}

	return templates;
}
}
