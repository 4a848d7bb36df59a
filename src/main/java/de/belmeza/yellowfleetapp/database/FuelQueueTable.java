/*
 * Holds queue rows for fuel entries. Each row stores summary, amount, mileage, card and the same
 * two amounts for AdBlue after the common queue columns of the fuelqueue table. getItem reads the
 * six fuel columns and then hands the same result and cursor to the inherited two-argument
 * getItem. prepareItem produces only the fuel part of a row. The class is deprecated and
 * package-private.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import org.json.JSONException;

@Deprecated
class FuelQueueTable extends BaseQueueTable
{
    public static final String TABLE = "fuelqueue";

    public static final String COLUMN_SUMMARY = "summary";
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_MILEAGE = "mileage";
    public static final String COLUMN_CARD = "card";
    public static final String COLUMN_SUMMARY_ADBLUE = "summary_adblue";
    public static final String COLUMN_AMOUNT_ADBLUE = "amount_adblue";

    /**
     * The sixteen columns from yfcounter to drivername are written as literals rather than through
     * constants, so renaming one means editing this string directly. The six fuel columns follow,
     * and all of them are not null.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " (" +
        "_id integer primary key autoincrement, " +
        "yfcounter integer not null, " +
        "imei text not null, " +
        "inserttime integer not null, " +
        "updatetime integer not null, " +
        "status integer not null, " +
        "statustext text not null, " +
        "gpsqueued integer not null, " +
        "gpsfix integer not null, " +
        "gps text not null, " +
        "uploads integer not null, " +
        "uploaddata String not null, " +
        "trycounter integer not null, " +
        "retrycounter integer not null, " +
        "retrytime integer not null, " +
        "driverkey text not null, " +
        "drivername text not null, " +
        COLUMN_SUMMARY + " real not null, " +
        COLUMN_AMOUNT + " real not null, " +
        COLUMN_MILEAGE + " real not null, " +
        COLUMN_CARD + " text not null, " +
        COLUMN_SUMMARY_ADBLUE + " real not null, " +
        COLUMN_AMOUNT_ADBLUE + " real not null" +
        " );";

    public double Summary;
    public double Amount;
    public double Mileage;
    public String Card;
    public double SummaryAdBlue;
    public double AmountAdBlue;

    /**
     * Needs a cursor positioned on a row that holds every fuel column. After the fuel values are
     * set, the inherited getItem(result, cursor) receives the same object, and a JSONException
     * from that call passes through to the caller.
     */
    public static FuelQueueTable getItem(Cursor cursor) throws JSONException
    {
        FuelQueueTable result = new FuelQueueTable();

        result.Summary = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_SUMMARY));
        result.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_AMOUNT));
        result.Mileage = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_MILEAGE));
        result.Card = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CARD));
        result.SummaryAdBlue = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_SUMMARY_ADBLUE));
        result.AmountAdBlue = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_AMOUNT_ADBLUE));
        getItem(result, cursor);

        return result;
    }

    /**
     * Returns only the six fuel columns. Because the shared queue columns are also not null, the
     * caller has to add them before the values can be inserted.
     */
    public static ContentValues prepareItem(double summary, double amount, double mileage, String card,
                                            double summaryAdBlue, double amountAdBlue)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SUMMARY, summary);
        values.put(COLUMN_AMOUNT, amount);
        values.put(COLUMN_MILEAGE, mileage);
        values.put(COLUMN_CARD, card);
        values.put(COLUMN_SUMMARY_ADBLUE, summaryAdBlue);
        values.put(COLUMN_AMOUNT_ADBLUE, amountAdBlue);
        return values;
    }

    @NonNull
    @Override
    public String toString()
    {
        // Wraps the base class's text and the fuel fields in one more pair of brackets.
        return "[" + super.toString()
            + ",Summary=" + Summary
            + ",Amount=" + Amount
            + ",Mileage=" + Mileage
            + ",Card=" + Card
            + ",SummaryAdBlue=" + SummaryAdBlue
            + ",AmountAdBlue=" + AmountAdBlue
            + "]";
    }
}
