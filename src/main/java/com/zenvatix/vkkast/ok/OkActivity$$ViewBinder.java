/*
 * Attaches the views of the OK stream settings layout to an OkActivity's fields and wires its
 * click handlers, finding each view by resource id through the Finder that ButterKnife passes in.
 * bind has to run after the activity has set its content view, because every lookup is required.
 * unbind clears only the view fields. The click listeners stay on the views and still point at the
 * target.
 */
package com.zenvatix.vkkast.ok;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zenvatix.vkkast.R;

public class OkActivity$$ViewBinder<T extends OkActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing from the layout, and castView throws if the
    // view is not of the field's type. The quoted text names the field in that error message.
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
    view = finder.findRequiredView(source, R.id.ivPrivacy, "field 'ivPrivacy'");
    target.ivPrivacy = finder.castView(view, R.id.ivPrivacy, "field 'ivPrivacy'");
    view = finder.findRequiredView(source, R.id.btnStart, "field 'btnStart' and method 'startStream'");
    target.btnStart = finder.castView(view, R.id.btnStart, "field 'btnStart'");
    // The debouncing listener drops taps that follow a handled tap too quickly. This way a fast
    // double tap calls startStream once, not twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.startStream();
      }
    });
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    // These four fields are declared as plain View, so the view is stored without a cast.
    view = finder.findRequiredView(source, R.id.groupSpinner, "field 'groupsSpinner'");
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
    // The privacy, mic, camera and comments rows only get click handlers and have no field. This
    // is why their description names a method and not a field.
    view = finder.findRequiredView(source, R.id.vPrivacy, "method 'onPrivacyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        // The tapped row is passed through unchanged as the handler's argument.
        target.onPrivacyClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.vMic, "method 'onMicClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onMicClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.vCamera, "method 'onCameraClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onCameraClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.vComments, "method 'onChatClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onChatClick(p0);
      }
    });
  }

  /**
   * Nulls every field that bind set, so the activity no longer keeps these views through its
   * fields.
   */
  @Override
  public void unbind(T target) {
    target.toolbar = null;
    target.etStreamTitle = null;
    target.ivMicSettings = null;
    target.ivCameraSettings = null;
    target.ivChatSettings = null;
    target.ivPrivacy = null;
    target.btnStart = null;
    target.pager = null;
    target.groupsSpinner = null;
    target.startSpinner = null;
    target.vDonations = null;
    target.vGoal = null;
    target.ivDonations = null;
    target.ivGoal = null;
  }
}
