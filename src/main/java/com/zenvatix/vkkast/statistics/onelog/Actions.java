package com.zenvatix.vkkast.statistics.onelog;

/**
 * Constant names are lowercase because an enum's name() is exactly its identifier; renaming a
 * constant changes that string.
 */
public enum Actions {
    ok_privacy_click,
    ok_stream_private,
    ok_stream_stream_public,
    ok,
    vk,
    youtube,
    twitch,
    camera_on,
    camera_off,
    mic_on,
    mic_off,
    screen_on,
    screen_off,
    comments_on,
    comments_off,
    start_stream,
    choose_group,
    stop_stream,
    resume_stream,
    stop_now,
    quit,
    start_new, //start new stream
    logout_ok,
    logout_vk,//log out VK
    logout_twitch,//log out twitch
    logout_youtube,//log out youtube
    login_ok,
    login_vk,//log in VK
    login_twitch, //log in twitch
    login_youtube, //log in youtube
    da_url,
    accounts_settings, //open accounts settings.
    da_settings,
    da_goals,
    donations_on,
    donations_error,
    donations_off

}
