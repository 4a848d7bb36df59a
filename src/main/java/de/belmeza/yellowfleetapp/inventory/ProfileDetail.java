/*
 * Describes one field of a profile: its id, title, whether it is editable, one of eight data
 * types, a current value, a display format and a list of default values. Arrays are converted to
 * and from JSON, where optional keys are dropped when empty or false and read back as "", false or
 * an empty array. Instances can also be written to Parcels. DetailValue.getFormattedValue switches
 * on the same DATA_TYPE codes to choose how a value is shown.
 */
package de.belmeza.yellowfleetapp.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetail implements Parcelable {

    /**
     * Codes stored in the "dataType" key; enum, integer and text have no special formatting in
     * DetailValue.getFormattedValue and are shown as stored.
     */
    public static final int DATA_TYPE_BOOLEAN   = 1;
    public static final int DATA_TYPE_DATE      = 2;
    public static final int DATA_TYPE_DATE_TIME = 3;
    public static final int DATA_TYPE_ENUM      = 4;
    public static final int DATA_TYPE_FLOAT     = 5;
    public static final int DATA_TYPE_INTEGER   = 6;
    public static final int DATA_TYPE_TEXT      = 7;
    public static final int DATA_TYPE_TIME      = 8;

    public int          Id = 0;
    public String       Title;
    public boolean      Editable;
    public int          DataType;
    public String       Value = "";
    public String       Format = "";
    /**
     * Starts as an empty array so toJsonArray and toString can read its length without a null
     * check.
     */
    public String[]     DefaultValue = new String[0];


    public ProfileDetail() {
    }

    /**
     * Strings are shared, which is harmless because they are immutable, but the DefaultValue array
     * is shared too, so writing an element through one object changes the other.
     */
    public ProfileDetail(ProfileDetail detail) {
        this.Id = detail.Id;
        this.Title = detail.Title;
        this.Editable = detail.Editable;
        this.DataType = detail.DataType;
        this.Value = detail.Value;
        this.Format = detail.Format;
        this.DefaultValue = detail.DefaultValue;
    }


    /**
     * Reads the fields in the same order writeToParcel writes them; Editable is any nonzero value.
     */
    protected ProfileDetail(Parcel in) {
        Id = in.readInt();
        Title = in.readString();
        Editable = in.readByte() != 0;
        DataType = in.readInt();
        Value = in.readString();
        Format = in.readString();
        DefaultValue = in.createStringArray();
    }

    public static final Creator<ProfileDetail> CREATOR = new Creator<ProfileDetail>() {
        @Override
        public ProfileDetail createFromParcel(Parcel in) {
            return new ProfileDetail(in);
        }

        @Override
        public ProfileDetail[] newArray(int size) {
            return new ProfileDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Only "id" and "dataType" are required; every other key is optional. "editable" must be an
     * int, where 1 means true and any other number or a missing key means false. Example:
     * {"id":4,"dataType":7} yields Title "", Editable false, Value "", Format "" and an empty
     * DefaultValue.
     */
    public static ProfileDetail[] getItems(JSONArray jsonArray) throws JSONException {
        ProfileDetail[] details = new ProfileDetail[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObj = jsonArray.getJSONObject(i);
            details[i] = new ProfileDetail();
            details[i].Id = jObj.getInt("id");
            details[i].DataType = jObj.getInt("dataType");
            details[i].DefaultValue = new String[0];

            details[i].Title = jObj.has("title") ? jObj.getString("title") : "";
            details[i].Editable = jObj.has("editable") && jObj.getInt("editable") == 1;
            details[i].Value = jObj.has("value") ? jObj.getString("value") : "";
            details[i].Format = jObj.has("format") ? jObj.getString("format") : "";

            if (jObj.has("defaultValue")) {
                JSONArray defaultValueArray = jObj.getJSONArray("defaultValue");
                // Replaces the empty default with an array of the same length as the JSON list.
                details[i].DefaultValue = new String[defaultValueArray.length()];
                for (int j = 0; j < defaultValueArray.length(); j++) {
                    details[i].DefaultValue[j] = defaultValueArray.getString(j);
                }
            }

        }

        return details;
    }


    /**
     * Only id and dataType are always written. Title, value and format appear only when non-empty,
     * editable only as 1 when true, and defaultValue only when the list is non-empty. getItems
     * turns each omitted key back into the same default.
     */
    public static JSONArray toJsonArray(ProfileDetail[] profileDetails) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (ProfileDetail profileDetail : profileDetails) {
            JSONObject jObj = new JSONObject();
            jObj.put("id", profileDetail.Id);
            jObj.put("dataType", profileDetail.DataType);
            if (profileDetail.Title != null && !profileDetail.Title.equals("")) jObj.put("title", profileDetail.Title);
            if (profileDetail.Value != null && !profileDetail.Value.equals("")) jObj.put("value", profileDetail.Value);
            if (profileDetail.Format != null && !profileDetail.Format.equals("")) jObj.put("format", profileDetail.Format);

            int editable = profileDetail.Editable ? 1 : 0;
            if (editable != 0) jObj.put("editable", editable);

            // DefaultValue must not be null here, since its length is read directly.
            if (profileDetail.DefaultValue.length > 0) {
                JSONArray defaultValueArray = new JSONArray();
                for (String defaultValue : profileDetail.DefaultValue) {
                    defaultValueArray.put(defaultValue);
                }
                jObj.put("defaultValue", defaultValueArray);
            }

            jsonArray.put(jObj);
        }

        return jsonArray;
    }


    @Override
    public String toString() {
        return "[Id=" + Id + ",Title=" + Title + ",Editable=" + Editable + ",DataType=" + DataType + ",Value=" + Value + ",Format=" + Format + ",DefaultValues=" + DefaultValue.length + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Title);
        dest.writeInt(Editable ? 1 : 0);
        dest.writeInt(DataType);
        dest.writeString(Value);
        dest.writeString(Format);
        dest.writeStringArray(DefaultValue);
    }

}
