/*
 * Holds four constant string keys, each naming a channel.
 */
package com.zenvatix.vkkast;

public class Channels {
    public static final String TWITCH = "twitch";
    public static final String YOUTUBE = "youtube";
    public static final String OK = "ok";
    public static final String VK = "vk";
}
