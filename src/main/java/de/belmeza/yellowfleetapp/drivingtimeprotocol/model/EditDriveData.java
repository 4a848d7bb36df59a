/*
 * Edits two booking rows: the one at TSFrom (local id IDFrom, portal id IDPortalFrom) and the one
 * at TSTo (IDTo, IDPortalTo). TSBeforeFrom and TSAfterTo bound the displayed time ranges. save
 * compares the user's input with these stored values and updates the changed rows through the
 * content provider. It then sends one message describing the changes and delivers a SAVE_ code
 * through its future. Parcelable support writes and reads the fields in the same order.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class EditDriveData implements Parcelable
{
    private static final String TAG = "EditDriveData";

    /**
     * Result codes delivered by the future that save returns.
     */
    public static final int SAVE_OK = 10;
    public static final int SAVE_NO_CHANGE = 20;
    public static final int SAVE_ERROR = 30;

    public EditDriveData( String hexkey,
                          long beforeTsFrom,
                          int idPSource,
                          long tsFrom,
                          int idFrom,
                          long tsTo,
                          int idTo,
                          long afterTsTo,
                          int idPTarget,
                          int action,
                          long odometer,
                          boolean showOdometer,
                          String remark)
    {
        this.Hexkey = hexkey;
        this.TSBeforeFrom = beforeTsFrom;
        this.IDPortalFrom = idPSource;
        this.TSFrom = tsFrom;
        this.IDFrom = idFrom;
        this.TSTo = tsTo;
        this.IDTo = idTo;
        this.TSAfterTo = afterTsTo;
        this.IDPortalTo = idPTarget;
        this.Action = action;
        this.Odometer = odometer;
        this.ShowOdometer = showOdometer;
        this.Remarks = remark;
    }

    /**
     * The read order must match writeToParcel field by field.
     */
    protected EditDriveData(Parcel in)
    {
        Hexkey = in.readString();
        TSBeforeFrom = in.readLong();
        TSFrom = in.readLong();
        IDFrom = in.readInt();
        IDPortalFrom = in.readInt();
        TSTo = in.readLong();
        IDTo = in.readInt();
        IDPortalTo = in.readInt();
        TSAfterTo = in.readLong();
        Action = in.readInt();
        Odometer = in.readLong();
        ShowOdometer = in.readByte() != 0;
        Remarks = in.readString();
    }

    public String getTimerangeTo()
    {
        String from = DateTimeUtils.toShortTimeString(TSFrom);
        // When TSAfterTo is 0, the range ends at the current time.
        String to = DateTimeUtils.toShortTimeString((TSAfterTo == 0) ? System.currentTimeMillis() : TSAfterTo);
        return String.format("%s - %s", from, to);
    }

    public String getTimerangeFrom()
    {
        String from = DateTimeUtils.toShortTimeString(TSBeforeFrom);
        // When TSTo is 0, the range ends at "23:59".
        String to = (TSTo != 0) ? DateTimeUtils.toShortTimeString(TSTo) : "23:59";
        return String.format("%s - %s", from, to);
    }

    public ChainableFuture<Integer> save(int action, String tsFrom, String tsTo, long odometer, String remarks)
    {
        Logger.get().d(TAG, String.format("save()"));

        // With neither portal id set, save returns SAVE_ERROR without touching the database.
        if((IDPortalFrom == 0) && (IDPortalTo == 0))
            // Beide Einträge haben keine Portal-ID, es kann nichts geändert werden
            return ChainableFuture.completedFuture(SAVE_ERROR);

        long tsFromDebe = TSFrom;
        long tsToDebe = TSTo;

        // An empty string keeps the stored time. Otherwise "HH:mm" is applied to the day of the
        // stored timestamp, so only hour and minute change; for example "14:30" moves TSFrom to
        // 14:30 on the same day.
        if( !tsFrom.equals("") )
            tsFromDebe = Utils.getTSfromDate(TSFrom, tsFrom);

        if( !tsTo.equals("") )
            tsToDebe = Utils.getTSfromDate(TSTo, tsTo);

        // check if any thing happen
        if((tsFromDebe == TSFrom) && (odometer == Odometer) && (Action == action) && Objects.equals(Remarks, remarks) && (tsToDebe == TSTo))
            return ChainableFuture.completedFuture(SAVE_NO_CHANGE);

        final long newTsFrom = tsFromDebe;
        final long newTsTo = tsToDebe;

        // Database updates and sending run in the background task, not on the caller's thread.
        return ChainableFuture.produceAsync(() -> {
            CompressibleJSONObject data = new CompressibleJSONObject();

            /* fp = first portal id
             * tp = second portal id
             * fa = first action id
             * ft = first timestamp
             * tt == second timestamp
             * fo = first odometer
             * rm = remark
             */
            data.put("fp", 0);  // portalId from
            // Every key defaults to 0, so the receiver sees zeros for a record that did not
            // change; "rm" is present only when the first record changed.
            data.put("tp", 0);  // portalId to
            data.put("ft", 0);  // from timestamp
            data.put("fa", 0);  // first action
            data.put("fo", 0);  // first odometer
            data.put("tt", 0);  // to timestamp

            ContentValues values = new ContentValues();
            // The first record gets all four columns rewritten if any of from-time, odometer,
            // action or remark changed.
            if( (newTsFrom != TSFrom) || (odometer != Odometer) || (Action != action) || !Objects.equals(Remarks, remarks) )
            {
                values.put("entry_date", newTsFrom);
                values.put("action_id", action);
                values.put("odometer", odometer);
                values.put("remarks", remarks);

                // Update first record:
                YellowFleetApp.getAppContext().getContentResolver().update(
                        DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_BOOKING),
                        values,
                        "_id = ? ",
                        new String[] { String.valueOf(IDFrom) }
                );

                data.put("ft", newTsFrom);
                data.put("fa", action);
                data.put("fo", odometer);
                data.put("fp", IDPortalFrom);
                data.put("rm", remarks);
            }

            if( newTsTo != TSTo )
            {
                // Cleared so the second record receives only its new entry_date, not the first
                // record's columns.
                values.clear();
                values.put("entry_date", newTsTo);

                // Update second record:
                YellowFleetApp.getAppContext().getContentResolver().update(
                        DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_BOOKING),
                        values,
                        "_id = ? ",
                        new String[] { String.valueOf(IDTo) }
                );

                data.put("tt", newTsTo);
                data.put("tp", IDPortalTo);
            }

            CompressibleJSONObject message = new CompressibleJSONObject();
            message.put("data", data);
            // Blocks until the processor returns; a positive result maps to SAVE_OK, anything else
            // to SAVE_ERROR.
            long ret = PNAProcessor.number(901).addValues(message.toString()).requireGps().handleExt().get();

            return  (ret > 0) ? SAVE_OK : SAVE_ERROR;
        });
    }

    @Override
    public String toString() {
        // The fixed locale keeps number formatting independent of the device locale.
        return String.format(YellowFleetApp.PortalMassageLocale, "%s, %d, %d, %d, %d", Hexkey, TSFrom, TSTo, Action, Odometer); //$NON-NLS-1$
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(Hexkey);
        dest.writeLong(TSBeforeFrom);
        dest.writeLong(TSFrom);
        dest.writeInt(IDFrom);
        dest.writeInt(IDPortalFrom);
        dest.writeLong(TSTo);
        dest.writeInt(IDTo);
        dest.writeInt(IDPortalTo);
        dest.writeLong(TSAfterTo);
        dest.writeInt(Action);
        dest.writeLong(Odometer);
        dest.writeByte((byte) (ShowOdometer ? 1 : 0));
        dest.writeString(Remarks);
    }

    /**
     * Public fields; both constructors overwrite these defaults, and Remarks may hold null.
     */
    public String Hexkey = "";
    public long TSBeforeFrom = 0L;
    public long TSFrom = 0L;
    public int IDFrom = 0;
    public int IDPortalFrom = 0;
    public long TSTo = 0L;
    public int IDTo = 0;
    public int IDPortalTo = 0;
    public long TSAfterTo = 0L;
    public int Action = 0;
    public long Odometer = 0L;
    public boolean ShowOdometer = false;
    public String Remarks;

    public static final Creator<EditDriveData> CREATOR = new Creator<EditDriveData>() {
        @Override
        public EditDriveData createFromParcel(Parcel in) {
            return new EditDriveData(in);
        }

        @Override
        public EditDriveData[] newArray(int size) {
            return new EditDriveData[size];
        }
    };
}
