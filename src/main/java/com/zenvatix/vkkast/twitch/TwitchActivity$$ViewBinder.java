/*
 * Connects the views of TwitchActivity's layout to its fields and click handlers, and clears those
 * fields again. bind looks up each id in source through the finder, casts the view to the field's
 * type and assigns it. Ids that back a method get a DebouncingOnClickListener that calls the
 * handler on target. unbind nulls only the fields. The click listeners stay on the views.
 */
package com.zenvatix.vkkast.twitch;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zenvatix.vkkast.R;

public class TwitchActivity$$ViewBinder<T extends TwitchActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is missing from source. The text passed with each id names
   * the field or method for that error message.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.etStreamTitle, "field 'etStreamTitle'");
    target.etStreamTitle = finder.castView(view, R.id.etStreamTitle, "field 'etStreamTitle'");
    view = finder.findRequiredView(source, R.id.ivMicSettings, "field 'ivMicSettings'");
    target.ivMicSettings = finder.castView(view, R.id.ivMicSettings, "field 'ivMicSettings'");
    view = finder.findRequiredView(source, R.id.ivCameraSettings, "field 'ivCameraSettings'");
    target.ivCameraSettings = finder.castView(view, R.id.ivCameraSettings, "field 'ivCameraSettings'");
    view = finder.findRequiredView(source, R.id.ivChatSettings, "field 'ivChatSettings'");
    target.ivChatSettings = finder.castView(view, R.id.ivChatSettings, "field 'ivChatSettings'");
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    // btnStart is both a field and a click target, so its view is assigned to the field and then
    // given a listener that calls startStream.
    view = finder.findRequiredView(source, R.id.btnStart, "field 'btnStart' and method 'startStream'");
    target.btnStart = finder.castView(view, R.id.btnStart, "field 'btnStart'");
    // DebouncingOnClickListener ignores repeat clicks until the main thread has moved past the
    // first one, so a fast double tap calls startStream only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.startStream();
      }
    });
    view = finder.findRequiredView(source, R.id.startSpinner, "field 'startSpinner'");
    // startSpinner, vDonations and vGoal are plain View fields, so they are assigned without
    // castView.
    target.startSpinner = view;
    view = finder.findRequiredView(source, R.id.vDonations, "field 'vDonations'");
    target.vDonations = view;
    view = finder.findRequiredView(source, R.id.vGoal, "field 'vGoal'");
    target.vGoal = view;
    view = finder.findRequiredView(source, R.id.ivDonations, "field 'ivDonations'");
    target.ivDonations = finder.castView(view, R.id.ivDonations, "field 'ivDonations'");
    view = finder.findRequiredView(source, R.id.ivGoal, "field 'ivGoal'");
    target.ivGoal = finder.castView(view, R.id.ivGoal, "field 'ivGoal'");
    // vMic, vCamera and vComments only carry click handlers and are never stored on target.
    view = finder.findRequiredView(source, R.id.vMic, "method 'onMicClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onMicClick();
      }
    });
    view = finder.findRequiredView(source, R.id.vCamera, "method 'onCameraClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCameraClick();
      }
    });
    view = finder.findRequiredView(source, R.id.vComments, "method 'onChatClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onChatClick();
      }
    });
  }

  /**
   * The listeners set in bind are not removed here, so they still refer to target.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.etStreamTitle = null;
    target.ivMicSettings = null;
    target.ivCameraSettings = null;
    target.ivChatSettings = null;
    target.tvName = null;
    target.ivAvatar = null;
    target.btnStart = null;
    target.startSpinner = null;
    target.vDonations = null;
    target.vGoal = null;
    target.ivDonations = null;
    target.ivGoal = null;
  }
}
