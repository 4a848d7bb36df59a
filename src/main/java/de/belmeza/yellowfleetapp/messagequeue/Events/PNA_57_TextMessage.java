/*
 * Receives a chat text message (message 57), stores it once and confirms delivery with message 52.
 * Field 5 selects the encoding, 1 for plain JSON text and 2 for Base64 gzip, and field 6 holds the
 * content; the decoded JSON must have an integer id. Attached files are processed before the
 * duplicate check. A new message is then stored asynchronously and confirmed as received on the UI
 * thread, while a known id is confirmed at once as already existing.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.chat.ChatMessage;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import org.json.JSONObject;

/**
 * Class to process the pna 57 and store the chat message in database
 */
public class PNA_57_TextMessage extends IEventHandler<Void>
{
private static final String TAG = "PNA_57_TextMessage";

/**
 * Content type 1 is plain json, content type 2 is base64 encoded gzip compressed json
 */
@SuppressWarnings( "RedundantThrows" )
@Override
public Void onEventProcessing( final Graph.Completer<?> completer, final String inItem, final Object data ) throws Throwable
{
	Logger.get().d( TAG, "onEventProcessing()" );

	final String[] partsOfMessage = Helper.getValues( data );
	Helper.testValueCount( TAG, 57, partsOfMessage, 8 );

	final short type = Short.parseShort( partsOfMessage[5] );

	// Parse content
	final String plainData;
	switch( type )
	{
		case 2:
			final byte[] message = Base64YF.decode( partsOfMessage[6] );
			// Decoding reverses the sender's steps: Base64 first, then gzip, then bytes to text
			// with the platform default charset.
			plainData = new String( GzipUtils.decompress( message ) );
			break;

		case 1:
			plainData = partsOfMessage[6];
			break;

		// Any type other than 1 or 2 throws, which ends processing before anything is stored or
		// confirmed.
		default:
			throw new Exception( "Unknown content type." );
	}

	Logger.get().d( TAG, "onEventProcessing() " + plainData );

	final JSONObject item = new JSONObject( plainData );

	// It is a text message, send confirmation
	final int id = item.getInt( "id" );

	// Process attached files
	if (item.has("files"))
	{
		// Process files
		FilesHelper.processFiles(item.getJSONArray("files"));
	}

	// Check if message already exists
	if (!ChatMessageObserver.instance().alreadyReceived(id))
	{
		// The handler returns before storing finishes. A failed store is only logged, and in that
		// case no 52 confirmation is sent.
		PnaTable.storeIncomingPna( plainData, 57 ).thenAcceptUI( item1 ->
		                                                         {
			                                                         // Send delivery confirmation
			                                                         PNAProcessor.number( 52 ).addValues( id, ChatMessage.MsgStatus.MSG_RECEIVED.toPNA() ).handle();

			                                                         // Refresh
			                                                         EventNotifications.textMessages();
		                                                         } ).whenCompleteAsync( Logger.onFailedResult( TAG, "onEventProcessing()" ) );
	}
	else
	{
		// Send delivery confirmation
		PNAProcessor.number(52).addValues(id, ChatMessage.MsgStatus.MSG_ALREADY_EXIST.toPNA()).handle();
	}

	return null;
}
}
