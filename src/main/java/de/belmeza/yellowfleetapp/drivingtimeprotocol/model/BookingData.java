/*
 * Holds the booking a driver is entering for the driving-time protocol and steps the input screens
 * through it. getState looks at the current BookingTable row. On its first run after a driver key
 * is set, it loads the driver's newest non-deleted booking through the content provider to decide
 * whether today's session goes on or a new one begins. It returns a VIEW_ code naming the next
 * screen. The setters fill in driver, car ident, odometer, signature, action and remark. saveData
 * then inserts the row, sends it as a message and records the action in mLastAction, so the same
 * action cannot be saved twice in a row.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class BookingData implements Parcelable
{
    /**
     * Codes returned by getState; each names the screen that should be shown next.
     */
    public static final int VIEW_NONE 			= 0;
    public static final int VIEW_INPUT_PERSON 	= 10;		// Eingabe der Kennung
    public static final int VIEW_INPUT_CAR_IDENT= 11;		// Eingabe der Fahrzeugkennung
    public static final int VIEW_INPUT_ODOMETER	= 12;       // Eingabe des Kilometerstandes
    public static final int VIEW_SIGN_DRIVE 	= 30;       // Unikatskennung
    public static final int VIEW_CLOSE_DRIVE 	= 70;       // Beende aktiven Eintrag
    public static final int VIEW_BOOKING		= 50;		// Anzeigen der Buchung
    public static final int VIEW_FIRST_BOOKING	= 60;		// Erste Buchung

	private static final String TAG = "BookingData";

    /**
     * Row being built; getState may replace it with the newest stored booking or with a fresh row
     * holding only the driver key.
     */
    private BookingTable mTable;
    /**
     * True once car ident and odometer are known for the current session, so getState skips those
     * input screens.
     */
    private boolean mInitIsDone;
    /**
     * Set once getState has queried the database, or has seen action -2. No shown code resets it,
     * so the query runs at most once per instance.
     */
    private boolean mLoaded;
    /**
     * True only if setOdometer ran while the action was 7; until then getState keeps asking for
     * the odometer for action 7.
     */
    private boolean mOdometerIsSet;
    /**
     * Marks the first booking of a session: getState then returns VIEW_FIRST_BOOKING instead of
     * VIEW_BOOKING, and saveData keeps the odometer.
     */
    private boolean mFirstDriveEntry;
    private boolean mDriveIsSigned;
    private String mDriverName = "";
    /**
     * Action of the latest loaded or saved booking; saveData rejects a new booking with the same
     * action.
     */
    private int mLastAction;

    public BookingData()
    {
        mTable = new BookingTable();
        mInitIsDone = false;
        mLoaded = false;
        mOdometerIsSet = false;
        mDriveIsSigned = false;
        mFirstDriveEntry = false;
        mLastAction = 0;
    }


    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    public BookingData(Parcel in)
    {
        mDriverName = in.readString();
        mTable = in.readParcelable(getClass().getClassLoader());
        mLoaded = in.readInt() != 0;
        mInitIsDone = in.readInt() != 0;
        mFirstDriveEntry = in.readInt() != 0;
        mDriveIsSigned = in.readInt() != 0;
        mLastAction = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDriverName);
        dest.writeParcelable(mTable, 0);
        dest.writeInt(mLoaded ? 1 : 0);
        dest.writeInt(mInitIsDone ? 1 : 0);
        dest.writeInt(mFirstDriveEntry ? 1 : 0);
        dest.writeInt(mDriveIsSigned ? 1 : 0);
        dest.writeInt(mLastAction);
    }
    public static final Parcelable.Creator<BookingData> CREATOR = new Parcelable.Creator<BookingData>() {
        public BookingData createFromParcel(Parcel in) {
            return new BookingData(in);
        }

        public BookingData[] newArray(int size) {
            return new BookingData[size];
        }
    };

	/**
	 * Setze Signatur
     *
	 * @param signKey Signatur
	**/
    public void setSign(long signKey)
    {
        // Marking the drive as signed stops getState from returning VIEW_SIGN_DRIVE for action 7.
        if( mTable != null )
        {
            mDriveIsSigned = true;
            mTable.sign = signKey;
        }
    }

	/**
	 * Setze Hexkey des Fahrers
     *
	 * @param key Hexkey des Fahrers
	**/
    public void setDriverHexkey(String key)
    {
        if( mTable != null )
        {
            mTable.driverHexKey = key;
            // The display name falls back to the hex key when the lookup returns an empty name.
            mDriverName = Driver.getNameFromDB(key);
            if( mDriverName.isEmpty() )
                mDriverName = key;
        }
    }

	/**
	 * Rückgabe das Hexkey des aktuellen Fahrers
	 *
	 * @return HexKey des Fahrers
	*/
    public String getDriverHexkey()
    {
        if (mTable != null)
            return mTable.driverHexKey;
        else
            return "";
    }

    /**
     * Rückgabe des Namens
     *
     * @return Name des Fahrers
     */
    public String getDrivername()
    {
        return mDriverName;
    }

	/**
	 * Gibt aktuellen Kilometerstand zurück
	 *
	 * @return Kilometerstand
	*/
    public long getOdometer()
    {
        if (mTable != null)
            return mTable.odometer;
        else
            return 0L;
    }

	/**
	 * Setze Kilometerrstand
	 *
	 * @param odometer Der Kilometerstand
	**/
    public void setOdometer( long odometer )
	{
        if( mTable == null )
            return;

        mTable.odometer = odometer;
        // Only an odometer entered under action 7 counts. For example, setOdometer(12345) with
        // action 0 stores the value but leaves the flag false.
        mOdometerIsSet = (mTable.action == 7);
	}
	
	/**
	 * Setze Fahrzeugkennzeichen
	 *
	 * @param carIdent Kennzeichen
	**/
    public void setCarIdent(String carIdent)
    {
        if( mTable != null )
        {
            mTable.carIdent = carIdent;
        }
    }
	
	/**
	 * rufe Fahrzeugkennzeichen ab
	 *
	 * @return Gibt das FZ-Kennzeichen zurück
	**/
    public String getCarIdent()
    {
        if( mTable != null )
            return mTable.carIdent;
        else
            return "";
    }

    public void setEntryDate( long date )
    {
        if (mTable != null)
            mTable.entryDate = date;
    }

    /**
     * Gibt den aktuellen Status der Zeiterfassung zurück
     *
     * @return Codes für die Info-Ansicht
     * @see	#VIEW_NONE
     * @see	#VIEW_INPUT_PERSON
     * @see	#VIEW_INPUT_CAR_IDENT
     * @see	#VIEW_INPUT_ODOMETER
     * @see	#VIEW_SIGN_DRIVE
     * @see #VIEW_CLOSE_DRIVE
     * @see	#VIEW_BOOKING
     * @see	#VIEW_FIRST_BOOKING
     */
    public int getState()
    {
        Logger.get().d(TAG, "getState()");

        // Without a driver key, identification comes first and no database access happens.
        if( mTable.driverHexKey.isEmpty() )
            return VIEW_INPUT_PERSON;
	
	    // Action -2 returns at once and marks the data as loaded, so no later call runs the query.
	    if( mTable.action == -2 )
        {
            mLoaded = true;
            return VIEW_CLOSE_DRIVE;
        }
  
        if (!mLoaded)
        {
            boolean entryOfThisDay = false;
            ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
            // Alle Buchungen des Fahrers (der nicht gelöscht sind) absteigend nach entryDate sortieren!

            try (Cursor cursor = resolver.query( DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_BOOKING),
                                       null,
                                       "driver_hexkey = ? AND deleted = 0 ",
                                       new String[] { mTable.driverHexKey },
                                       BookingTable.getColumn("drivingtime_booking", "entry_date") + " DESC" ))
            {
                // Set before the result is examined, so an empty result also counts as loaded.
                mLoaded = true;

                if( (cursor != null) && cursor.moveToFirst() )
                {
                    // den ersten Eintrag aus der DB holen
                    mTable = BookingTable.getItem(cursor);

                    // Feststellen ob dieser vom gleichen Tag
                    entryOfThisDay = DateTimeUtils.toShortDateString(mTable.entryDate).equals(DateTimeUtils.toShortDateString(System.currentTimeMillis()));
     
                    if( entryOfThisDay )
                    {
                        // When today's newest booking has action 7, car ident, odometer and
                        // signature are cleared so init asks again; otherwise car and odometer are
                        // reused and init counts as done.
                        if( mTable.action == 7 )
                        {
                            mTable.carIdent = "";
                            mTable.odometer = 0L;
                            mTable.sign = 0L;
                            mInitIsDone = false;
                        }
                        else
                            mInitIsDone = true;

                        // The loaded action is remembered for saveData's duplicate check. Action,
                        // date and remarks are then cleared so the row serves as the template for
                        // the next booking.
                        mLastAction = mTable.action;
                        mTable.action = 0;
                        mTable.entryDate = 0L;
                        mTable.remarks = "";
                    }
                    else
                    {
                        // The newest booking is from an earlier day: only the driver key is kept
                        // and a fresh first entry begins at car ident input.
                        String driverHexKey = mTable.driverHexKey;
                        mTable = new BookingTable();
                        mTable.driverHexKey = driverHexKey;
                        mLoaded = true;
                        mInitIsDone = false;
                        mLastAction = 0;
                        mFirstDriveEntry = true;
                        return VIEW_INPUT_CAR_IDENT;
                    }
                }
                else
                    mInitIsDone = false;
            }
        }

        // Init asks for car ident first, then odometer; once both are present it counts as done.
        if( mInitIsDone == false )
        {
            if( mTable.carIdent.isEmpty() )
            {
                mFirstDriveEntry = true;
                return VIEW_INPUT_CAR_IDENT;
            }
            else if( mTable.odometer == 0L )
                return VIEW_INPUT_ODOMETER;
            else
                mInitIsDone = true;
        }

        // For action 7 the odometer comes before the signature; once both are set, control falls
        // through to VIEW_NONE, as it does for any action other than 0 and 7.
        if( mTable.action == 7 )
        {
            if (!mOdometerIsSet)
                return VIEW_INPUT_ODOMETER;
            else
            if (!mDriveIsSigned)
                return VIEW_SIGN_DRIVE;
        }
        else
        if( mTable.action == 0 )
        {
            if (mFirstDriveEntry)
                return VIEW_FIRST_BOOKING;
            else
                return VIEW_BOOKING;
        }

        return VIEW_NONE;
    }

	/**
	 * Setze den Text für die Spalte "Bemerkungen" in der aktuellen Buchung
	 *
	 * @param remark Der Text für "Bemerkungen"
	**/
    public void setRemark(String remark)
    {
        Logger.get().d(TAG, String.format("setRemark() - %s", remark));

        mTable.remarks = remark;
    }

    /**
     * Setze 	Action
     *
     * @param action Die Aktion der Buchung
     */
    public void setAction(int action)
    {
        Logger.get().d(TAG, "getState() - action: " + action);

        mTable.action = action;
    }

    public int getLastAction()
    {
        return mLastAction;
    }

	/**
	 * Speichere Gesammelte Daten in der DB und versende sie per Push-Nachricht
	 *
	 * @return Future mit dem Ergebnis des Versands, fehlgeschlagen bei Fehler
	**/
    public ChainableFuture<Long> saveData()
    {

        Logger.get().d(TAG, "saveData()");

        // Action 0, or a repeat of the last saved action, yields a failed future instead of an
        // exception; for example mLastAction 7 with action 7 fails.
        if( (mTable.action == 0) || (mLastAction == mTable.action) )
            return ChainableFuture.failedFuture(new IllegalArgumentException("Wrong action on save data."));

        mTable.portalId = 0;
        // Under action 7 entryDate keeps whatever it holds (from setEntryDate or the load); every
        // other action takes the creation time.
        mTable.createDate = System.currentTimeMillis();

        if( mTable.action != 7 )
            mTable.entryDate  = mTable.createDate;

        // Kilometerstand nur bei erster Buchung oder Fahrtbeginn
        if( !mFirstDriveEntry && (mTable.action != 7) )
            mTable.odometer = -1L;

        // den neuen Eintrag einfügen
        ContentValues newValues = mTable.prepareItem();
        // A null Uri means the insert failed: mLastAction stays unchanged, so the same action may
        // be saved again.
        Uri uri = YellowFleetApp.getAppContext().getContentResolver().insert(DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_BOOKING), newValues );

        if (uri != null)
        {
            // mLastAction is updated before sending. prepareMessage then runs asynchronously and
            // reads mTable at that time, and the future yields the value returned by the
            // processor's get().
            mLastAction = mTable.action;
            return ChainableFuture.produceAsync(() -> mTable.prepareMessage())
                    .thenApplyAsync(msg -> PNAProcessor.number(900).addValues(msg).requireGps().handleExt().get());
        }

        return ChainableFuture.failedFuture(new SQLException("DB insert failed"));
    }
}
