/*
 * Handles three portal messages that manage the custom dialog forms in the customdialog table. 505
 * removes the dialog at one position, 506 removes all of them, and 513 installs a dialog parsed
 * from XML at its position. Every removal goes through updateOrDeleteEntry. Inside one
 * transaction, it either moves a dialog that already has saved forms to the default position -1 or
 * deletes it. onEventProcessing stores the 513 dialog id in mAllocationId, so that onPnaError,
 * which is called when processing throws, can name that id in the failure reply. repairDB rebuilds
 * the table with a composite (_id, position) key and keeps its rows.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.XMLParser;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to process the PNAs 505, 506 and 513
 */
public class PNA_505_506_513_CustomDialog extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
private static final String TAG = "PNA_505_506_513_CustomDialog";

/**
 * Dialog id of the 513 message in progress, shared with onPnaError. It stays 0 for 505 and 506,
 * and for a 513 whose id field fails to parse, because it is assigned only after parseInt
 * succeeds.
 */
private int mAllocationId = 0;

@Override
public Void onEventProcessing(final Graph.Completer<?> completer, final String inItem, final Object data) throws Throwable
{
	// Reset in error handler
	mAllocationId = 0;

	// Parse content
	final String[] values = Helper.getValues( data );

	// Parse PNA
	final int pna = Integer.parseInt( values[4] );
	Logger.get().d( TAG, "onEventProcessing(" + pna + ")" );

	// Process by PNA
	switch( pna )
	{
		// Index 5 holds the dialog position. The confirmation is sent whether or not a dialog is
		// found there.
		case 505: Helper.testValueCount( TAG, pna, values, 7 ); delete( Integer.parseInt( values[5] ) ); break;
		case 506: deleteAll(); break;
		// The assignment inside the argument stores the id before configure runs, so a failure
		// while parsing or inserting is reported with this id; for example, values[5] "12" gives
		// mAllocationId 12.
		case 513: Helper.testValueCount( TAG, pna, values, 8 ); configure( values, mAllocationId = Integer.parseInt( values[5] ) ); break;
		// Any other PNA number ends processing with an exception, which leads to onPnaError.
		default: throw new IllegalArgumentException( "Wrong PNA for this handler " + pna );
	}

	return null;
}

// ========================================== PnaErrorHandler ==============================================================
@Override
public boolean onPnaError(int pna, Throwable e)
{
	// Each reply carries result code 1 and the exception message. For other PNA numbers nothing is
	// sent, yet true is still returned.
	switch( pna )
	{
		case 505: PNAProcessor.number( 505 ).addValues( 1, e.getMessage() ).handle(); break;
		// 506 has no reply of its own, so its failure is reported as an error-type message 18.
		case 506: PNAProcessor.number( 18 ).addValues( PNAProcessor.PNA18Type.ERROR.toPna(), e.getMessage() ).handle(); break;
		case 513: PNAProcessor.number( 513 ).addValues( mAllocationId, 1, e.getMessage() ).handle(); break;
	}

	return true;
}

// ========================================== Delete ==============================================================

// Deletes a customdialog
private static void delete( final int position ) throws Throwable {
	// Get db, check if exists
	final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
	final Uri uri = Uri.parse( SettingsProvider.CONTENT_URI + "/70" );

	// Only the first row with the requested position is used.
	try( Cursor cursor = resolver.query( uri, null, "position = ? ", new String[]{ String.valueOf( position ) }, null ) )
	{
		if( cursor != null && cursor.moveToFirst() )
		{
			final String formName = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );

			final long formId = cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ) );

			// Check if exist saved forms for this delete form -> update it with default form id
			if( FormUtils.savedFormForThisDraft( formId ) )
				updateOrDeleteEntry( position, formId );
			else
				updateOrDeleteEntry( position, -1 );

			// Send delete confirmation
			PNAProcessor.number( 505 ).addValues( 0, position ).handle();

			// Send message
			EventNotifications.deleteForm( formName );
			// Returning here skips the not-found path below, so each path sends the 505
			// confirmation exactly once.
			return;
		}

		// A missing dialog is still confirmed with code 0, so the portal gets the same reply for a
		// position that is already empty.
		Logger.get().i( TAG, "processCustomDialogDelete() Dialog on position " + position + " not exists." );

		// Response
		PNAProcessor.number( 505 ).addValues( 0, position ).handle();
	}
}

// PNA 506 -> delete all dialogs
private static void deleteAll()
{
	final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
	final Uri uri = Uri.parse( SettingsProvider.CONTENT_URI + "/70" );

	// Every row of the table is handled like a single 505 delete, but without per-dialog
	// confirmations or notifications.
	try( Cursor cursor = resolver.query( uri,
	                                     null,
	                                     null,
	                                     null,
	                                     null ) )
	{
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				do
				{
					final int position = cursor.getInt( cursor.getColumnIndexOrThrow( "position" ) );

					final long formId = cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ) );

					// Check if exist saved forms for this delete form -> update it with default form id
					if( FormUtils.savedFormForThisDraft( formId ) )
						updateOrDeleteEntry( position, formId );
					else
						updateOrDeleteEntry( position, -1 );

				} while( cursor.moveToNext() );
			}
		}
	}

	// Send delete confirmation
	PNAProcessor.number( 18 ).addValues( PNAProcessor.PNA18Type.INFO.toPna(), "Alle Formulare gelöscht." ).handle();

	// Send message
	final long maskedValue = ModuleManager.EModule.FORMS.mask();
	// One notification under the forms module mask stands for all deletions instead of one per
	// dialog.
	EventNotifications.showNotification( maskedValue, R.string.notification_customdialog_delete_configuration_title_plural, YellowFleetApp.getAppContext().getResources()
	                                                                                   .getString( R.string.notification_customdialog_delete_configuration_title_plural ), "", 0, null, null, null );
}

// Update the position or delete it
private static void updateOrDeleteEntry(final int position, long formId)
{
	final Context context = YellowFleetApp.getAppContext();
	final SQLiteDatabase database = DatabaseHelper.getInstance( context ).getWritableDatabase();
	// The default check and the change that depends on it run in one transaction, so they commit
	// or roll back together.
	database.beginTransactionNonExclusive();

	try
	{
		// Check if is default -> delete; update position to invalid value otherwise
		if( formId != -1 )
		{
			// Check if form is default form
			boolean isDefault;
			// A form counts as default when any row with this _id already has a negative position.
			// Only the row count matters, hence the single arbitrary column.
			try( Cursor cursor = database.query( "customdialog",
			                                     new String[]{ "position" },// Doesn't matter which column
			                                     "position < 0 AND _id = ?",
			                                     new String[]{ String.valueOf( formId ) },
			                                     null,
			                                     null,
			                                     null ) )
			{
				isDefault = (cursor != null && cursor.getCount() > 0);
			}

			// Example: the dialog at position 3 has _id 42 and saved forms, and no negative row
			// exists for 42. All rows with _id 42 then get position -1 and stay reachable for
			// those saved forms.
			if( !isDefault )// Update entry and set default position
			{
				final ContentValues values = new ContentValues();
				values.put( "position", -1 );// Default form

				// Zero updated rows means no row has this _id, so the row at the given position is
				// removed instead.
				if( database.update( "customdialog", values, "_id = ?", new String[]{ String.valueOf( formId ) } ) == 0 )// This should not happen
				{
					database.delete( "customdialog",
					                 "position = ? ",
					                 new String[]{ String.valueOf( position ) } );
				}
			}
			else// Delete
			{
				// When a default row for this _id already exists, the positioned row is dropped
				// rather than moved to -1 beside it.
				database.delete( "customdialog", "position = ? ", new String[]{ String.valueOf( position ) } );
			}
		}
		else// Delete
		{
			// Callers pass -1 when no saved forms exist, which removes every row at this position.
			database.delete( "customdialog", "position = ? ", new String[]{ String.valueOf( position ) } );
		}

		// Without this call, endTransaction rolls all changes back, which is what happens when a
		// query, update or delete throws.
		database.setTransactionSuccessful();
	}
	finally
	{
		database.endTransaction();
	}
}

// ========================================== Configure ==============================================================

// parse xml
public static CustomDialogTable parse513( final String[] values, final int id )
{
	// Parse xml
	final CustomDialogTable form = XMLParser.execute( values[6] );

	// Wrong new id
	if( form.Id != id || form.Id == 0 )
		throw new IllegalArgumentException( "Dialog Id not set" );

	// The dialog is accepted only if the XML's Id equals the id from values[5] and is nonzero. For
	// example, id 12 with XML Id 12 passes, while XML Id 0 or 13 throws, and that failure reaches
	// onPnaError as a 513 failure.
	return form;
}

/**
 * Handles the adding of a new dialog.
 */
private static void configure( final String[] values, final int id ) throws Throwable
{
	// Parse xml
	final CustomDialogTable form = parse513( values, id );

	// Get content, delete existing form on same position
	final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
	// The position must be freed first, because the new row is inserted at form.Position. An old
	// dialog there becomes a default or is deleted, just as in 505.
	final Uri uri = Uri.parse( SettingsProvider.CONTENT_URI + "/70" );

	// Check saved forms for deleted drafts -> fix it
	try( Cursor cursor = resolver.query( uri, null, "position = ? ", new String[]{ String.valueOf( form.Position ) }, null ) )
	{
		// When no row occupies form.Position, formId is -1 and both branches pass -1, so only a
		// delete by position runs, and it matches nothing.
		final long formId = cursor != null && cursor.moveToFirst() ? cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ) ) : -1;

		// Check if exist saved forms for this delete form -> update it with default form id
		if( FormUtils.savedFormForThisDraft( formId ) )
			updateOrDeleteEntry( form.Position, formId );
		else
			updateOrDeleteEntry( form.Position, -1 );
	}

	// Insert form
	if( resolver.insert( uri, form.prepareItem() ) == null )
		throw new SQLException( "A new dialog " + form.Title + " could not be added." );

	// Success is confirmed only after the insert. A null insert result throws above and is
	// answered by onPnaError with code 1.
	PNAProcessor.number( 513 ).addValues( form.Id, 0, "Formular erfolgreich zugestellt" ).handle();

	// Notification
	EventNotifications.customDialogConfiguration( form.Title );
}

/**
 * Reads every row into memory, drops and recreates customdialog, then writes the rows back,
 * leaving out rows with Id 0. Everything runs in one transaction. If any step throws, the error is
 * only logged, endTransaction rolls back and the old table keeps its rows; the caller is not told.
 */
public static void repairDB( final SQLiteDatabase database )
{
	// Store old values
	database.beginTransaction();
	try
	{
		final List<CustomDialogTable> forms = new ArrayList<>();

		try( Cursor cursor = database.query( "customdialog", null, null, null, null, null, null ) )
		{
			if( cursor.moveToFirst() )
			{
				do
				{
					final CustomDialogTable model = CustomDialogTable.getItem( cursor );
					if( model.Id != 0 )
						forms.add( model );

				} while( cursor.moveToNext() );
			}
		}

		// Create new table
		database.execSQL( "DROP TABLE customdialog;" );
		// The composite key lets the same _id appear at several positions, such as once at its
		// position and once as the default at -1.
		database.execSQL( "create table if not exists customdialog (_id integer not null, position integer not null, title text not null, driverauthentication integer not null, entries blob not null, PRIMARY KEY ( _id, position ) );" );

		// Write config
		for( CustomDialogTable form : forms )
			if( database.insert( "customdialog", null, form.prepareItem() ) < 0 )
				throw new SQLException( "Could not create a correct customdialog" );

		database.setTransactionSuccessful();
	}
	catch( Throwable e )
	{
		Logger.get().e( TAG, "repairDB() failed", e );
	}
	finally
	{
		database.endTransaction();
	}
}
}
