/*
 * Holds the JSON field names that the chat message classes in this package read in their fromJson
 * methods and write in their toMap methods, so one wire name is shared by the parser and the
 * writer. Most constants are package-private. TIMESTAMP, DURATION, KARAOKE_TYPE and the song keys
 * are public, so code outside the package can use them too.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

public final class Keys {
    static final String LAST_NAME = "lastName";
    static final String FIRST_NAME = "firstName";
    /**
     * WMessage.toMap writes this field as a string, while the parsers read it back with optInt.
     */
    static final String SEQUENCE = "seq";
    static final String GENDER = "gender";
    static final String STATUS = "status";
    static final String ANONYMOUS_COUNT = "anonCount";
    static final String TOTAL_COUNT = "totalCount";
    static final String COUNT = "count";
    static final String OWNER = "owner";
    static final String STS = "sts";
    public static final String TIMESTAMP = "timestamp";
    static final String AVATAR_URL = "avatarUrl";
    static final String TYPE = "type";
    static final String MESSAGE = "message";
    static final String ERROR = "error";
    static final String TEXT = "text";
    public static final String DURATION = "duration";
    static final String ORIENTATION = "orientation";
    static final String ONLINES = "onlines";
    /**
     * The constant name differs from the wire name: the login request sends the token under
     * "loginString".
     */
    static final String LOGIN_TOKEN = "loginString";
    static final String clientType = "clientType";
    static final String MESSAGES_BLOCKED = "messagesBlocked";
    static final String HISTORY = "history";
    static final String SUCCESS = "success";
    static final String USER_BLOCKED = "userBlocked";
    static final String CODE = "code";
    static final String BLOCK = "block";
    static final String USER = "userInfo";
    /**
     * This is the top-level user id on login and connection messages. Per-user entries in a names
     * response use ID instead.
     */
    static final String UUID = "uuid";
    static final String USERS = "userInfos";
    static final String ANONYMOUS = "anonymous";
    static final String USER_ID = "userId";
    /**
     * WMessageNamesRes reads this inside each element of the userInfos array, not at the top
     * level.
     */
    static final String ID = "id";
    static final String HISTORY_COUNT = "historyCount";

    static final String SYSTEM_TYPE = "systemType";
    public static final String KARAOKE_TYPE = "karaokeType";
    public static final String SONG_ID = "songId";
    public static final String SONG_AUTHOR = "songAuthor";
    public static final String SONG_NAME = "songName";
    public static final String SONG_INFO = "songInfo";
    public static final String SONG_PICTURE_URL = "pictureUrl";
}
