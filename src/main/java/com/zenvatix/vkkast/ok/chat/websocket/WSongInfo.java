/*
 * Song metadata (id, name, author, picture URL) built from a JSON object or moved through a
 * Parcel. fromJson returns null for a null object and fills missing fields with 0 or empty
 * strings. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order, and CREATOR relies on that constructor to rebuild instances.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class WSongInfo implements Parcelable {
	public final long songId;
	public final String songName;
	public final String songAuthor;
	/**
	 * The only non-final field, so it can be replaced after construction through setPictureUrl.
	 */
	public String pictureUrl;

	public WSongInfo(long songId,
					 String songName,
					 String songAuthor,
					 String pictureUrl) {
		this.songId = songId;
		this.songName = songName;
		this.songAuthor = songAuthor;
		this.pictureUrl = pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public static WSongInfo fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		final long songId = json.optLong("songId");
		final String songName = json.optString("songName");
		final String songAuthor = json.optString("songAuthor");
		final String pictureUrl = json.optString("pictureUrl");
		return new WSongInfo(songId, songName, songAuthor, pictureUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as one long then three strings; the Parcel constructor reads back in exactly
		// this order, so adding a field means changing both places.
		dest.writeLong(this.songId);
		dest.writeString(this.songName);
		dest.writeString(this.songAuthor);
		dest.writeString(this.pictureUrl);
	}

	private WSongInfo(Parcel in) {
		this.songId = in.readLong();
		this.songName = in.readString();
		this.songAuthor = in.readString();
		this.pictureUrl = in.readString();
	}

	/**
	 * The Parcelable contract requires this static CREATOR field; Android looks it up by name when
	 * unparcelling.
	 */
	public static final Parcelable.Creator<WSongInfo> CREATOR = new Parcelable.Creator<WSongInfo>() {
		@Override
		public WSongInfo createFromParcel(Parcel source) {
			return new WSongInfo(source);
		}

		@Override
		public WSongInfo[] newArray(int size) {
			// Allocates an array of the requested size with every slot null.
			return new WSongInfo[size];
		}
	};
}
