/*
 * Turns UI clicks into "ui_click" or "ui_category_click" events and sends them through
 * OneLogUtils.logEvent, passing the click kind under "param" and, for plain clicks, the screen
 * under "place".
 */
package com.zenvatix.vkkast.statistics.onelog;

/**
 * Clicks logs
 */
public final class OneLogClick {

  /**
   * Click kinds; each constant's toString, which is its own name, becomes the logged "param"
   * value.
   */
  public enum Action {
    flashlight_on,
    flashlight_off,
    beauty_on,
    beauty_off,
    block_comments,
    unblock_comments,
    show_controls,
    hide_controls,
    block_user,
    unblock_user,
    open_user_profile_small,
    open_user_profile_full,
    open_group_profile_full,
    top,
    map,
    place,
    live,
    subscriptions,
    myProfile,
    search,
    notification,
    notification_feedback,
    privacy,
    top_all,
    promo_info,
    promo_timer,
    promo_create,
    swipe_next,
    swipe_prev,
    swipe_show_controls,
    swipe_hide_controls,
    feedback_comment,
    feed,
    feedback,
    show_mini_player
  }

  /**
   * A null place is passed on as a null "place" value instead of being dereferenced.
   */
  public static void logUiClick(OneLogUtils.Collectors collector, Action type, OneLogPlace place) {
    OneLogUtils.logEvent(collector, "ui_click", "param", type.toString(), "place", place == null ? null : place.toString());
  }

  /**
   * Same event as the enum overload, for click kinds that are not in Action.
   */
  public static void logUiClick(OneLogUtils.Collectors collector, String type, OneLogPlace place) {
    OneLogUtils.logEvent(collector, "ui_click", "param", type, "place", place == null ? null : place.toString());
  }

  public static void logUiCategoryClick(OneLogUtils.Collectors collector, Action type) {
    OneLogUtils.logEvent(collector, "ui_category_click", "param", type.toString());
  }

}
