/*
 * Models a share target, which is a group or, when isUser is set, a user. It is filled from JSON
 * by field name or built directly, and it is passed between Android components as a Parcelable.
 * Besides the fetched id, name, avatar and upload permission, it holds two local flags:
 * needToShare marks the chosen target and isShared marks one already shared to.
 */
package com.zenvatix.vkkast.vk.groups;

import android.os.Parcel;
import android.os.Parcelable;

public class VkGroup implements Parcelable{

    private long id;
    private String name;
    private String photo_200;
    private boolean isShared;
    private boolean needToShare;
    private int can_upload_video;
    private boolean isUser;

    public VkGroup(long id, String name, String photo_200, boolean isShared, boolean needToShare, int canUploadVideo, boolean isUser){
        this.id = id;
        this.name = name;
        this.photo_200 = photo_200;
        this.isShared = isShared;
        this.needToShare = needToShare;
        can_upload_video = canUploadVideo;
        this.isUser = isUser;
    }

    public boolean isUser(){
        return isUser;
    }

    /**
     * Only the value 1 counts as permitted, and 0 or any other number gives false.
     */
    public boolean canUploadVideo() {
        return (can_upload_video == 1 ? true : false);
    }

    public boolean isNeedToShare() {
        return needToShare;
    }

    public void setNeedToShare(boolean val) {
        this.needToShare = val;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean val) {
        isShared = val;
    }

    /**
     * Returns the numeric id as text, so 123 gives "123", while setId takes a long.
     */
    public String getId() {
        return String.valueOf(id);
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupAvatar() {
        return photo_200;
    }

    public VkGroup() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.photo_200);
        // Each boolean is written as one byte, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        dest.writeByte(isShared ? (byte) 1 : (byte) 0);
        dest.writeByte(needToShare ? (byte) 1 : (byte) 0);
        dest.writeInt(this.can_upload_video);
        dest.writeByte(this.isUser ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so any new field must be
     * added at the same place in both.
     */
    protected VkGroup(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.photo_200 = in.readString();
        this.isShared = in.readByte() != 0;
        this.needToShare = in.readByte() != 0;
        this.can_upload_video = in.readInt();
        this.isUser = in.readByte() != 0;
    }

    public static final Creator<VkGroup> CREATOR = new Creator<VkGroup>() {
        public VkGroup createFromParcel(Parcel source) {
            return new VkGroup(source);
        }

        public VkGroup[] newArray(int size) {
            return new VkGroup[size];
        }
    };
}
