/*
 * Pairs a profile's id and title with the DetailValue entries filled in for it, converts arrays to
 * and from JSON, and writes them to Parcels. Unlike the optional keys in Profile, "values" is
 * always written and is required when reading, so JSON without it fails with JSONException.
 */
package de.belmeza.yellowfleetapp.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileValue implements Parcelable {
    public int              Id;
    public String           Title;
    public DetailValue[]    DetailValues = new DetailValue[0];

    public ProfileValue() {
    }


    /**
     * Reads the fields in the same order writeToParcel writes them, rebuilding DetailValues
     * through DetailValue.CREATOR.
     */
    protected ProfileValue(Parcel in) {
        Id = in.readInt();
        Title = in.readString();
        DetailValues = in.createTypedArray(DetailValue.CREATOR);
    }

    public static final Creator<ProfileValue> CREATOR = new Creator<ProfileValue>() {
        @Override
        public ProfileValue createFromParcel(Parcel in) {
            return new ProfileValue(in);
        }

        @Override
        public ProfileValue[] newArray(int size) {
            return new ProfileValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * "values" is written even when DetailValues is empty, as an empty JSON array.
     */
    public static JSONArray toJsonArray(ProfileValue[] profileValues) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (ProfileValue profValue : profileValues) {
            JSONObject jObj = new JSONObject();
            jObj.put("id", profValue.Id);
            jObj.put("title", profValue.Title);
            jObj.put("values", DetailValue.toJsonArray(profValue.DetailValues));
            jsonArray.put(jObj);
        }

        return jsonArray;
    }

    /**
     * Parses the string itself, so malformed text or a missing "id", "title" or "values" key
     * throws JSONException; no partial array is returned.
     */
    public static ProfileValue[] getItems(String jsonArrayString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonArrayString);
        ProfileValue[] profileValues = new ProfileValue[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObj = jsonArray.getJSONObject(i);
            profileValues[i] = new ProfileValue();
            profileValues[i].Id = jObj.getInt("id");
            profileValues[i].Title = jObj.getString("title");
            profileValues[i].DetailValues = DetailValue.getItems(jObj.getJSONArray("values"));
        }

        return profileValues;
    }

    @Override
    public String toString() {
        return "[Id=" + Id + ",Title=" + Title + ",DetailValues=" + DetailValues.length + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Title);
        dest.writeTypedArray(DetailValues, 0);
    }
}
