/*
 * Holds one filled-in detail value (id, title, data type, raw value and format) and moves it
 * between JSON, Android Parcels and display text. getItems and toJsonArray convert whole arrays in
 * both directions. Value and format are optional JSON keys: they are left out when empty and read
 * back as empty strings, so empty and absent come out the same after a round trip.
 * getFormattedValue picks its display rule by the DataType codes defined in ProfileDetail.
 */
package de.belmeza.yellowfleetapp.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailValue implements Parcelable {
    public int      Id;
    public String   Title;
    public int      DataType;
    public String   Value;
    public String   Format;

    public DetailValue() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (Id, Title, DataType, Value,
     * Format); changing one side without the other shifts every later field.
     */
    protected DetailValue(Parcel in) {
        Id = in.readInt();
        Title = in.readString();
        DataType = in.readInt();
        Value = in.readString();
        Format = in.readString();
    }

    public static final Creator<DetailValue> CREATOR = new Creator<DetailValue>() {
        @Override
        public DetailValue createFromParcel(Parcel in) {
            return new DetailValue(in);
        }

        @Override
        public DetailValue[] newArray(int size) {
            return new DetailValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * "id", "title" and "dataType" are required: a missing key makes getInt or getString throw
     * JSONException, and the whole array is lost. An empty JSON array gives an empty result.
     */
    public static DetailValue[] getItems(JSONArray jsonArray) throws JSONException {
        DetailValue[] detailValues = new DetailValue[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObj = jsonArray.getJSONObject(i);

            detailValues[i] = new DetailValue();
            detailValues[i].Id = jObj.getInt("id");
            detailValues[i].Title = jObj.getString("title");
            detailValues[i].DataType = jObj.getInt("dataType");
            // Absent keys become "" rather than null, because getFormattedValue calls equals on
            // Value and Format without a null check.
            detailValues[i].Value = jObj.has("value") ? jObj.getString("value") : "";
            detailValues[i].Format = jObj.has("format") ? jObj.getString("format") : "";
        }

        return detailValues;
    }


    public static JSONArray toJsonArray(DetailValue[] detailValues) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (DetailValue detailValue: detailValues) {
            JSONObject jObj = new JSONObject();
            jObj.put("id", detailValue.Id);
            jObj.put("title", detailValue.Title);
            jObj.put("dataType", detailValue.DataType);
            // Null or empty Value and Format are omitted, which getItems reads back as "".
            if (detailValue.Value != null && !detailValue.Value.equals("")) jObj.put("value", detailValue.Value);
            if (detailValue.Format != null && !detailValue.Format.equals("")) jObj.put("format", detailValue.Format);

            jsonArray.put(jObj);
        }

        return jsonArray;
    }


    /**
     * Value must parse for its type: DateTime.parse throws on empty or malformed text, and
     * Double.parseDouble throws NumberFormatException for the float case.
     */
    public String getFormattedValue() {
        switch (this.DataType) {
            case ProfileDetail.DATA_TYPE_BOOLEAN:
                // Only the exact text "1" counts as yes; "", "0", "true" or anything else gives
                // no.
                if (Value.equals("1")) {
                    return YellowFleetApp.getAppContext().getString(R.string.yes);
                }
                return YellowFleetApp.getAppContext().getString(R.string.no);
            case ProfileDetail.DATA_TYPE_DATE:
                // Only the date part is shown, as zero-padded day.month.year; any time part of the
                // parsed value is dropped.
                DateTime date = DateTime.parse(Value);
                return String.format("%02d.%02d.%04d", date.getDayOfMonth(), date.getMonthOfYear(), date.getYear());
            case ProfileDetail.DATA_TYPE_DATE_TIME:
                DateTime datetime = DateTime.parse(Value);
                return String.format("%02d.%02d.%04d %02d:%02d", datetime.getDayOfMonth(), datetime.getMonthOfYear(), datetime.getYear(), datetime.getHourOfDay(), datetime.getMinuteOfHour());
            case ProfileDetail.DATA_TYPE_FLOAT:
                Double val = Double.parseDouble(Value);
                // Without a format, Java's default double text is used, e.g. "2" becomes "2.0".
                if (Format.equals("")) return String.valueOf(val);
                // The format is applied in the device's default locale, so Value "3.5" with Format
                // "%.2f" gives "3.50" in an English locale and "3,50" in a German one.
                return String.format(Locale.getDefault(), Format, val);
            case ProfileDetail.DATA_TYPE_TIME:
                DateTime time = DateTime.parse(Value);
                return String.format("%02d:%02d", time.getHourOfDay(), time.getMinuteOfHour());
            // Enum, integer, text and any unknown type codes return Value unchanged.
            default:
                return Value;
        }
    }


    @Override
    public String toString() {
        return "[Id=" + Id + ",Title=" + Title + ",DataType=" + DataType + ",Value=" + Value + ",Format=" + Format + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Title);
        dest.writeInt(DataType);
        dest.writeString(Value);
        dest.writeString(Format);
    }
}
