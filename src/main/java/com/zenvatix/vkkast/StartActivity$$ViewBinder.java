/*
 * ButterKnife binder for StartActivity. bind looks up each view of the start screen by id and
 * stores it in one of the activity's package-private fields, and unbind sets those same fields
 * back to null. StartActivity.onCreate reaches bind through ButterKnife.bind(this) after
 * setContentView. Every lookup here is required, so each id must exist in that layout.
 */
package com.zenvatix.vkkast;

import android.view.View;

import butterknife.ButterKnife;

public class StartActivity$$ViewBinder<T extends com.zenvatix.vkkast.StartActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call fails with an error that names the quoted field if the id is absent
   * from source. castView converts the found view to the field's declared type and fails the same
   * way on a type mismatch. Here source is the activity itself, so the lookups search its content
   * view.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icSettings, "field 'icSettings'");
    target.icSettings = finder.castView(view, R.id.icSettings, "field 'icSettings'");
    view = finder.findRequiredView(source, R.id.tvOkLoginState, "field 'tvOkLoginState'");
    target.tvOkLoginState = finder.castView(view, R.id.tvOkLoginState, "field 'tvOkLoginState'");
    view = finder.findRequiredView(source, R.id.ivOKAva, "field 'ivOKAva'");
    target.ivOKAva = finder.castView(view, R.id.ivOKAva, "field 'ivOKAva'");
    view = finder.findRequiredView(source, R.id.ivOKLogo, "field 'ivOKLogo'");
    target.ivOKLogo = finder.castView(view, R.id.ivOKLogo, "field 'ivOKLogo'");
    view = finder.findRequiredView(source, R.id.tvVKLoginState, "field 'tvVKLoginState'");
    target.tvVKLoginState = finder.castView(view, R.id.tvVKLoginState, "field 'tvVKLoginState'");
    view = finder.findRequiredView(source, R.id.ivVKAva, "field 'ivVKAva'");
    target.ivVKAva = finder.castView(view, R.id.ivVKAva, "field 'ivVKAva'");
    view = finder.findRequiredView(source, R.id.ivVKLogo, "field 'ivVKLogo'");
    target.ivVKLogo = finder.castView(view, R.id.ivVKLogo, "field 'ivVKLogo'");
    view = finder.findRequiredView(source, R.id.tvTwitchLoginState, "field 'tvTwitchLoginState'");
    target.tvTwitchLoginState = finder.castView(view, R.id.tvTwitchLoginState, "field 'tvTwitchLoginState'");
    view = finder.findRequiredView(source, R.id.ivTwitchAva, "field 'ivTwitchAva'");
    target.ivTwitchAva = finder.castView(view, R.id.ivTwitchAva, "field 'ivTwitchAva'");
    view = finder.findRequiredView(source, R.id.ivTwitchLogo, "field 'ivTwitchLogo'");
    target.ivTwitchLogo = finder.castView(view, R.id.ivTwitchLogo, "field 'ivTwitchLogo'");
    view = finder.findRequiredView(source, R.id.tvYTLoginState, "field 'tvYTLoginState'");
    target.tvYTLoginState = finder.castView(view, R.id.tvYTLoginState, "field 'tvYTLoginState'");
    view = finder.findRequiredView(source, R.id.ivYTAva, "field 'ivYTAva'");
    target.ivYTAva = finder.castView(view, R.id.ivYTAva, "field 'ivYTAva'");
    view = finder.findRequiredView(source, R.id.ivYTLogo, "field 'ivYTLogo'");
    target.ivYTLogo = finder.castView(view, R.id.ivYTLogo, "field 'ivYTLogo'");
    view = finder.findRequiredView(source, R.id.startSpinner, "field 'startSpinner'");
    target.startSpinner = finder.castView(view, R.id.startSpinner, "field 'startSpinner'");
    // The four row containers (rlVK, rlOK, rlTwitch, rlYT) are stored as plain View without a
    // cast, because StartActivity only attaches click listeners to them. Note that their field
    // names differ from their ids.
    view = finder.findRequiredView(source, R.id.rlVK, "field 'itemVK'");
    target.itemVK = view;
    view = finder.findRequiredView(source, R.id.rlOK, "field 'itemOk'");
    target.itemOk = view;
    view = finder.findRequiredView(source, R.id.rlTwitch, "field 'itemTwitch'");
    target.itemTwitch = view;
    view = finder.findRequiredView(source, R.id.rlYT, "field 'itemYouTube'");
    target.itemYouTube = view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  /**
   * Clears all 19 fields that bind assigned, so the activity no longer holds the views. Any use of
   * these fields after unbind finds null.
   */
  @Override public void unbind(T target) {
    target.icSettings = null;
    target.tvOkLoginState = null;
    target.ivOKAva = null;
    target.ivOKLogo = null;
    target.tvVKLoginState = null;
    target.ivVKAva = null;
    target.ivVKLogo = null;
    target.tvTwitchLoginState = null;
    target.ivTwitchAva = null;
    target.ivTwitchLogo = null;
    target.tvYTLoginState = null;
    target.ivYTAva = null;
    target.ivYTLogo = null;
    target.startSpinner = null;
    target.itemVK = null;
    target.itemOk = null;
    target.itemTwitch = null;
    target.itemYouTube = null;
    target.toolbar = null;
  }
}
