/*
 * Builds group records from JSON responses and passes them between Android components as
 * Parcelables. Parsing a single object needs groupId and name, and it takes the small photo from
 * main_photo.pic240min when that key is present. It returns null on any parse failure, and the
 * array overload keeps only the objects that parse. JSON parsing leaves the user field null; it is
 * set only by the five-argument constructor or when read back from a Parcel.
 */
package com.zenvatix.vkkast.ok.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OkGroup implements Parcelable{
    public final String groupId;
    public final String name;
    public final String photoSmall;
    public OkUser user;

    public OkGroup(String groupId, String name, String photoSmall, String photoBig) {
        this.groupId = groupId;
        this.name = name;
        this.photoSmall = photoSmall;
    }

    public OkGroup(String groupId, String name, String photoSmall, String photoBig, OkUser user) {
        this.groupId = groupId;
        this.name = name;
        this.photoSmall = photoSmall;
        this.user = user;
    }

    /**
     * Returns null instead of throwing when groupId or name is missing, or when main_photo is
     * present but has no pic240min, so callers must check for null.
     */
    public static OkGroup fromJson(JSONObject jsonObject){
        try {
            Log.e("OKLOG", "fromJson() "+jsonObject.toString());
            String groupId = jsonObject.getString("groupId");
            String name = jsonObject.getString("name");
            String photoUrlSmall = null;

            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // leaves photoSmall null.
            if (!jsonObject.isNull("main_photo")){
                JSONObject photoObj =  jsonObject.getJSONObject("main_photo");
                photoUrlSmall = photoObj.getString("pic240min");
            }
            return new OkGroup(groupId, name, photoUrlSmall, photoUrlSmall);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList<OkGroup> fromJson(JSONArray jsonObjects) {
        ArrayList<OkGroup> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // Each element is parsed twice, once to test it and once to add it. A null result
                // drops only that element, and a JSONException for one index is logged without
                // aborting the loop.
                if (fromJson(jsonObjects.getJSONObject(i)) != null)
                    arrayList.add(fromJson(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor. The user is
        // nested through its own Parcelable and may be null.
        dest.writeString(this.groupId);
        dest.writeString(this.name);
        dest.writeString(this.photoSmall);
        dest.writeParcelable(this.user, flags);
    }

    protected OkGroup(Parcel in) {
        this.groupId = in.readString();
        this.name = in.readString();
        this.photoSmall = in.readString();
        // OkUser's class loader is passed so the nested user can be recreated when the parcel is
        // read.
        this.user = in.readParcelable(OkUser.class.getClassLoader());
    }

    public static final Parcelable.Creator<OkGroup> CREATOR = new Parcelable.Creator<OkGroup>() {
        @Override
        public OkGroup createFromParcel(Parcel source) {
            return new OkGroup(source);
        }

        @Override
        public OkGroup[] newArray(int size) {
            return new OkGroup[size];
        }
    };
}
