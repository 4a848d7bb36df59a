/*
 * Groups a profile's id and title with its ProfileDetail definitions, converts arrays of profiles
 * to and from JSON, and writes them to Parcels. Details is an empty array rather than null after
 * the default constructor and after getItems, so an empty array means "no details".
 */
package de.belmeza.yellowfleetapp.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable {
    public int              Id;
    public String           Title;
    public ProfileDetail[]  Details = new ProfileDetail[0];


    public Profile() {
    }

    /**
     * Builds a new array and copies each entry through ProfileDetail's copy constructor, so
     * replacing a detail's field in the copy leaves the source alone. The DefaultValue arrays
     * inside stay shared, because that constructor copies only the reference.
     */
    public Profile(Profile profile) {
        this.Id = profile.Id;
        this.Title = profile.Title;

        this.Details = new ProfileDetail[profile.Details.length];
        for (int i = 0; i < this.Details.length; i++) {
            this.Details[i] = new ProfileDetail(profile.Details[i]);
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; the typed array is rebuilt
     * through ProfileDetail.CREATOR.
     */
    protected Profile(Parcel in) {
        this.Details = new ProfileDetail[0];

        Id = in.readInt();
        Title = in.readString();
        Details = in.createTypedArray(ProfileDetail.CREATOR);
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * "details" is written only when there is at least one detail; getItems reads a missing key
     * back as an empty array.
     */
    public static JSONArray toJsonArray(Profile[] profiles) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Profile profile : profiles) {
            JSONObject jObj = new JSONObject();
            jObj.put("id", profile.Id);
            jObj.put("title", profile.Title);
            if (profile.Details.length > 0) jObj.put("details", ProfileDetail.toJsonArray(profile.Details));
            jsonArray.put(jObj);
        }
        return jsonArray;
    }


    /**
     * With includeDetails false, every profile gets an empty Details array even when the JSON has
     * details. "id" and "title" are required and throw JSONException when absent.
     */
    public static Profile[] getItems(String jsonDetails, boolean includeDetails) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonDetails);
        Profile[] profiles = new Profile[jsonArray.length()];

        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObj = jsonArray.getJSONObject(i);
            profiles[i] = new Profile();
            profiles[i].Id = jObj.getInt("id");
            profiles[i].Title = jObj.getString("title");
            profiles[i].Details = new ProfileDetail[0];
            if (includeDetails && jObj.has("details")) {
                profiles[i].Details = ProfileDetail.getItems(jObj.getJSONArray("details"));
            }
        }
        return profiles;
    }

    @Override
    public String toString() {
        return "[Id=" + Id + ",Title=" + Title + ",Details=" + Details.length + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Title);
        dest.writeTypedArray(Details, 0);
    }
}
