/*
 * Represents a group author from the comments response and adapts it to JsonUser, so that groups
 * and people share one lookup map.
 */
package com.zenvatix.vkkast.vk.comments;

public class JsonGroup {

    private long id;
    private String name;
    private String photo_50;
    private String photo_100;

    /**
     * The group name becomes the first name and the last name is empty, so getFullName gives the
     * name followed by a single space.
     */
    JsonUser convertToUser() {
        return new JsonUser(
                getId(),
                getName(),
                "",
                getPhoto50(),
                getPhoto100()
        );
    }

    public long getId() {
        return -id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto50() {
        return photo_50;
    }

    public String getPhoto100() {
        return photo_100;
    }

}
