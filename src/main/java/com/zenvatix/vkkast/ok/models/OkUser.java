/*
 * Holds a user's id, display name and avatar URL, parsed from JSON and passed between Android
 * components as a Parcelable.
 */
package com.zenvatix.vkkast.ok.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class OkUser implements Parcelable {
    public final String uid;
    public final String name;
    public final String avatar190;

    public OkUser(String uid, String name, String avatar190) {
        this.uid = uid;
        this.name = name;
        this.avatar190 = avatar190;
    }

    /**
     * optString yields an empty string for missing keys, so parsing never throws. A user with
     * neither name part gets the name " ", a single space.
     */
    public static OkUser parseUser(JSONObject user) {
        String uid = user.optString("uid");
        String name = user.optString("first_name") + " " + user.optString("last_name");
        String avatar = user.optString("pic190x190");
        return new OkUser(uid, name, avatar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order uid, name, avatar must match the read order in the Parcel constructor.
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeString(this.avatar190);
    }

    protected OkUser(Parcel in) {
        this.uid = in.readString();
        this.name = in.readString();
        this.avatar190 = in.readString();
    }

    public static final Parcelable.Creator<OkUser> CREATOR = new Parcelable.Creator<OkUser>() {
        @Override
        public OkUser createFromParcel(Parcel source) {
            return new OkUser(source);
        }

        @Override
        public OkUser[] newArray(int size) {
            return new OkUser[size];
        }
    };
}
