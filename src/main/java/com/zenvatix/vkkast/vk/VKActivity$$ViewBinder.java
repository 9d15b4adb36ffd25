/*
 * Binds a VKActivity's views to its fields and click handlers. bind looks up each required view by
 * id in the source and casts it where the field has a specific view type. It attaches debouncing
 * click listeners that call startStream, onMicClick, onCameraClick and onChatClick on the target.
 * unbind clears the same view fields. bind must run before the activity touches any of these
 * fields. Every lookup goes through findRequiredView, so a layout that lacks one of these ids
 * makes bind fail rather than leaving a field null.
 */
package com.zenvatix.vkkast.vk;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zenvatix.vkkast.R;

public class VKActivity$$ViewBinder<T extends VKActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each description string names the field or method the id is bound for, so a failed lookup or
   * cast reports which member it was.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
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
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    // btnStart is both stored and given a click listener, so this one lookup serves the field and
    // the startStream handler.
    view = finder.findRequiredView(source, R.id.btnStart, "field 'btnStart' and method 'startStream'");
    target.btnStart = finder.castView(view, R.id.btnStart, "field 'btnStart'");
    // DebouncingOnClickListener drops clicks that arrive right after one was handled, so a rapid
    // double tap calls startStream once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.startStream();
      }
    });
    // groupsSpinner, startSpinner, vDonations and vGoal are plain View fields, so they are
    // assigned without a cast.
    view = finder.findRequiredView(source, R.id.groupsSpinner, "field 'groupsSpinner'");
    target.groupsSpinner = view;
    view = finder.findRequiredView(source, R.id.startSpinner, "field 'startSpinner'");
    target.startSpinner = view;
    view = finder.findRequiredView(source, R.id.vDonations, "field 'vDonations'");
    target.vDonations = view;
    view = finder.findRequiredView(source, R.id.vGoal, "field 'vGoal'");
    target.vGoal = view;
    view = finder.findRequiredView(source, R.id.ivDonations, "field 'ivDonations'");
    target.ivDonations = finder.castView(view, R.id.ivDonations, "field 'ivDonations'");
    view = finder.findRequiredView(source, R.id.ivGoal, "field 'ivGoal'");
    target.ivGoal = finder.castView(view, R.id.ivGoal, "field 'ivGoal'");
    // vMic, vCamera and vComments are looked up only to attach listeners; they have no field, so
    // unbind has nothing to clear for them.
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
   * Nulls every field that bind assigned; the click listeners stay attached to the views
   * themselves.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.etStreamTitle = null;
    target.ivMicSettings = null;
    target.ivCameraSettings = null;
    target.ivChatSettings = null;
    target.pager = null;
    target.btnStart = null;
    target.groupsSpinner = null;
    target.startSpinner = null;
    target.vDonations = null;
    target.vGoal = null;
    target.ivDonations = null;
    target.ivGoal = null;
  }
}
