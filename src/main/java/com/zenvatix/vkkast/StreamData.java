/*
 * Carries a stream's on/off toggles for mic, camera, comments and screen, plus whether comments
 * may be turned on, between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must read and write the five flags in the same order, one byte each, because Parcel
 * stores no field names.
 */
package com.zenvatix.vkkast;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamData implements Parcelable {
    public boolean isMicEnabled;
    public boolean isCameraEnabled;
    public boolean isCommentsEnabled;
    public boolean canEnableComments;
    public boolean isScreenEnabled;

    public StreamData(boolean isMicEnabledInput, boolean isCameraEnabledInput, boolean isCommentsEnabledInput, boolean isScreenEnabledInput ){
        isMicEnabled = isMicEnabledInput;
        isCameraEnabled = isCameraEnabledInput;
        isCommentsEnabled = isCommentsEnabledInput;
        isScreenEnabled = isScreenEnabledInput;
        // canEnableComments is not a constructor argument: new instances start with true, and
        // parceled ones restore the stored value.
        canEnableComments = true; //default true
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads at 189–193; swapping two lines on only one side silently
        // swaps the flags.
        dest.writeByte(this.isMicEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCameraEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCommentsEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isScreenEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canEnableComments ? (byte) 1 : (byte) 0);
    }

    protected StreamData(Parcel in) {
        // Any nonzero byte reads back as true.
        this.isMicEnabled = in.readByte() != 0;
        this.isCameraEnabled = in.readByte() != 0;
        this.isCommentsEnabled = in.readByte() != 0;
        this.isScreenEnabled = in.readByte() != 0;
        this.canEnableComments = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild StreamData objects from a Parcel.
     */
    public static final Creator<StreamData> CREATOR = new Creator<StreamData>() {
        @Override
        public StreamData createFromParcel(Parcel source) {
            return new StreamData(source);
        }

        @Override
        public StreamData[] newArray(int size) {
            return new StreamData[size];
        }
    };
}
