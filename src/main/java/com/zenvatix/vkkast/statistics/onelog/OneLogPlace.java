/*
 * Screens a click came from; OneLogClick and OneLogUtils log each constant's name as "place".
 */
package com.zenvatix.vkkast.statistics.onelog;

public enum OneLogPlace {
    start_screen,
    settings_vk,
    settings_ok,
    settings_twitch,
    settings_youtube,
    overlay_vk,
    overlay_ok,
    overlay_twitch,
    overlay_youtube,
    account_settings,
    da_settings,
    da_goal_settings

}
