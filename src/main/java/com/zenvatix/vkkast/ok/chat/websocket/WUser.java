/*
 * Chat participant identity parsed from a userId string plus a userInfo JSON object. It builds its
 * display name lazily, compares by userId alone, and implements Parcelable so it can be written to
 * and read from a Parcel.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public final class WUser implements Parcelable {
	public final String userId;
	public final String firstName;
	public final String lastName;
	public final String avatarUrl;
	public final int gender;

	/**
	 * Cache for getFullName. It is null until the first call and is also carried through the
	 * Parcel, so an unparcelled copy may already have it.
	 */
	private String fullName;

	public WUser(String userId,
				 String firstName,
				 String lastName,
				 String avatarUrl,
				 int gender) {
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.avatarUrl = avatarUrl;
		this.gender = gender;
	}

	public static WUser fromJson(String userId, JSONObject userInfo) {
		// Returns null when userInfo is absent or userId is null or empty; WMessageText.fromJson
		// relies on this to drop a message.
		if (userInfo == null || TextUtils.isEmpty(userId)) {
			return null;
		}
		final String firstName = userInfo.optString("firstName");
		final String lastName = userInfo.optString("lastName");
		final String avatarUrl = userInfo.optString("avatarUrl");
		// A missing gender reads as 0.
		final int gender = userInfo.optInt("gender");
		return new WUser(
			userId,
			firstName,
			lastName,
			avatarUrl,
			gender);
	}

	public boolean isMale() {
		// Only gender 2 counts as not male, so 0 (missing) and 1 both return true.
		return gender != 2;
	}

	/**
	 * Builds the name once and caches it, with a space only when both parts are present. For
	 * example, "Ann"+"Lee" gives "Ann Lee" and "Ann"+"" gives "Ann". When both are empty it gives
	 * "", which is cached too because it is non-null.
	 */
	public String getFullName() {
		if (fullName == null) {
			final StringBuilder builder = new StringBuilder();
			final boolean isFirstEmpty = TextUtils.isEmpty(firstName);
			final boolean isLastEmpty = TextUtils.isEmpty(lastName);
			if (!isFirstEmpty) {
				builder.append(firstName);
			}
			if (!isFirstEmpty && !isLastEmpty) {
				builder.append(" ");
			}
			if (!isLastEmpty) {
				builder.append(lastName);
			}
			fullName = builder.toString();
		}
		return fullName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final WUser wUser = (WUser) o;
		// Identity is userId alone; names, avatar and gender are ignored. userId must be non-null
		// or this throws NullPointerException, and hashCode below keeps the same rule.
		return userId.equals(wUser.userId);
	}

	@Override
	public int hashCode() {
		return userId.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userId);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.avatarUrl);
		dest.writeInt(this.gender);
		// fullName is written even while still null; writeString accepts null and the Parcel
		// constructor reads it back the same way.
		dest.writeString(this.fullName);
	}

	protected WUser(Parcel in) {
		this.userId = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.avatarUrl = in.readString();
		this.gender = in.readInt();
		this.fullName = in.readString();
	}

	public static final Parcelable.Creator<WUser> CREATOR = new Parcelable.Creator<WUser>() {
		@Override
		public WUser createFromParcel(Parcel source) {
			return new WUser(source);
		}

		@Override
		public WUser[] newArray(int size) {
			return new WUser[size];
		}
	};

	@Override
	public String toString() {
		// Leaves out avatarUrl, gender and the cached fullName.
		return "WUser{" +
			"userId='" + userId + '\'' +
			", firstName='" + firstName + '\'' +
			", lastName='" + lastName + '\'' +
			'}';
	}
}
