/*
 * Holds a person author parsed from the response, or a group converted by JsonGroup, and supplies
 * the display name and avatar URLs used to build comments.
 */
package com.zenvatix.vkkast.vk.comments;

public class JsonUser {

    private long id;
    private String first_name;
    private String last_name;
    private String photo_50;
    private String photo_100;

    public JsonUser(long id, String first_name, String last_name, String photo_50, String photo_100) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.photo_50 = photo_50;
        this.photo_100 = photo_100;
    }

    public long getId() {
        return id;
    }

    /**
     * Null name parts become empty strings, so the result never contains "null". A first name
     * "Ann" with no last name gives "Ann " with a trailing space.
     */
    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getFirstName() {
        if (first_name == null) {
            return "";
        }
        return first_name;
    }

    public String getLastName() {
        if (last_name == null) {
            return "";
        }
        return last_name;
    }

    public String getPhoto50() {
        return photo_50;
    }

    public String getPhoto100() {
        return photo_100;
    }

}
