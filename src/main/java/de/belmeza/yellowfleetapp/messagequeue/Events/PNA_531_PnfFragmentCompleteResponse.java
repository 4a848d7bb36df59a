/*
 * Applies the portal's verdict on a submitted form (message 531) to its rows in the form provider.
 * Field 5 is the form id and field 6 the result, where "0" means accepted. Rows without uploads
 * get the final state complete or error, while rows with uploads move to waiting for upload or
 * error. An accepted form with uploads starts the upload manager. Only rows whose status lies
 * above the error value and at most at the complete value are changed.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentValues;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.upload.UploadManager;

/**
 * Class to process the pna 531 to update pnf status after portal response
 */
public class PNA_531_PnfFragmentCompleteResponse extends IEventHandler<Void>
{
	private static final String TAG = "YFForm-PNA531_ConfirmForm";

	@Override
	public Void onEventProcessing( final Graph.Completer<?> completer, final String inItem, final Object data ) throws Throwable
	{
		final String[] values = Helper.getValues( data );
		Helper.testValueCount( TAG, 531, values, 8 );

		final long formId = Long.parseLong( values[5] );
		// Any value other than "0", such as "1", counts as rejected.
		final boolean result = values[6].equals( "0" );

		Logger.get().d( TAG, "PNA-531 PNF-Id: " + formId + " Result: " + result );

		final ContentValues cv = new ContentValues();
		cv.put( "updatetime", System.currentTimeMillis() );
		cv.put( "status", (result ? MSG_STATE.STATUS_COMPLETE : MSG_STATE.STATUS_ERROR).toDB() );

		// Both updates use the same filter and differ only in the uploads flag: 0 for simple forms
		// and 1 for forms with attachments.
		int count;

		// Update status for all channels used in connected state
		count = YellowFleetApp.getAppContext().getContentResolver().update(
				PnfProvider.URI,
				cv,
				"uploads = ? AND pnfid = ? AND status > ? AND status <= ? ",
				new String[]{ String.valueOf( 0 ), String.valueOf( formId ), String.valueOf( MSG_STATE.STATUS_ERROR.toDB() ), String.valueOf( MSG_STATE.STATUS_COMPLETE.toDB() ) } );

		if( count > 0 )
		{
			Logger.get().i( TAG, "PNA-531 simple form " + formId + (result ? " accepted" : " rejected") + " by portal" );

			// The tour final-state check runs asynchronously in the tour context, and only for
			// accepted forms when the configuration enables it.
			if( result && ConfigurationManager.Order.getSendFinalState() )
			{
				Logger.get().i( "CrossTour-FinalState", "PNA 531 form accepted, check final states" );
				ChainableFuture.runAsync( () -> Tours.Companion.shared().checkFinalState(), OrderObserver.tourExecutableCtx() );
			}
		}

		// The same ContentValues is reused, so updatetime stays and only status is overwritten
		// before the second update.
		cv.put( "status", (result ? MSG_STATE.STATUS_WAIT_OF_UPLOAD : MSG_STATE.STATUS_ERROR).toDB() );

		// Update status from upload channel
		count = YellowFleetApp.getAppContext().getContentResolver().update(
				PnfProvider.URI,
				cv,
				"uploads = ? AND pnfid = ? AND status > ? AND status <= ? ",
				new String[]{ String.valueOf( 1 ), String.valueOf( formId ), String.valueOf( MSG_STATE.STATUS_ERROR.toDB() ), String.valueOf( MSG_STATE.STATUS_COMPLETE.toDB() ) } );

		// count is zero when no attachment rows matched, so the upload manager starts only for an
		// accepted form that has them.
		if( count > 0 )
		{
			if( result )
			{
				Logger.get().d( TAG, "PNA-531 form " + formId + " with attachments accepted by portal -> start upload manager." );

				UploadManager.instance().process();
			}
			else
			{
				Logger.get().e( TAG, "PNA-531 form " + formId + " with attachments rejected by portal" );
			}
		}

		return null;
	}
}
