/*
 * Connects PrivacyDialog to its inflated layout. bind looks up each required view by id, casts it
 * into the matching field of the dialog, and wires the three option rows and the done button to
 * the dialog's click methods through debouncing listeners. unbind sets all seventeen fields back
 * to null so the dialog stops holding views after its view is gone. ButterKnife.bind in the
 * dialog's onCreateView leads here, and ButterKnife.unbind in onDestroyView leads to unbind.
 */
package com.zenvatix.vkkast.utils;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zenvatix.vkkast.R;

/**
 * Generic over the dialog type, so subclasses of PrivacyDialog can be bound with the same code.
 */
public class PrivacyDialog$$ViewBinder<T extends PrivacyDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is not found under source, and the quoted description
    // names the field in the error.
    view = finder.findRequiredView(source, R.id.tvShare, "field 'tvShare'");
    target.tvShare = finder.castView(view, R.id.tvShare, "field 'tvShare'");
    view = finder.findRequiredView(source, R.id.ivPublic, "field 'ivPublic'");
    target.ivPublic = finder.castView(view, R.id.ivPublic, "field 'ivPublic'");
    view = finder.findRequiredView(source, R.id.tvPublic, "field 'tvPublic'");
    target.tvPublic = finder.castView(view, R.id.tvPublic, "field 'tvPublic'");
    view = finder.findRequiredView(source, R.id.tvPublicHint, "field 'tvPublicHint'");
    target.tvPublicHint = finder.castView(view, R.id.tvPublicHint, "field 'tvPublicHint'");
    view = finder.findRequiredView(source, R.id.cbPublic, "field 'cbPublic'");
    target.cbPublic = finder.castView(view, R.id.cbPublic, "field 'cbPublic'");
    // The click goes to the whole row, not to the radio button; the description names both the
    // field and the handler, so a missing view is reported for either one.
    view = finder.findRequiredView(source, R.id.itemPublic, "field 'itemPublic' and method 'onPublicClick'");
    target.itemPublic = finder.castView(view, R.id.itemPublic, "field 'itemPublic'");
    // ButterKnife's debouncing listener ignores clicks that arrive before its posted re-enable
    // runs on the main thread, so a fast double tap calls onPublicClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPublicClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ivMiddle, "field 'ivMiddle'");
    target.ivMiddle = finder.castView(view, R.id.ivMiddle, "field 'ivMiddle'");
    view = finder.findRequiredView(source, R.id.tvMiddle, "field 'tvMiddle'");
    target.tvMiddle = finder.castView(view, R.id.tvMiddle, "field 'tvMiddle'");
    view = finder.findRequiredView(source, R.id.tvMiddleHint, "field 'tvMiddleHint'");
    target.tvMiddleHint = finder.castView(view, R.id.tvMiddleHint, "field 'tvMiddleHint'");
    view = finder.findRequiredView(source, R.id.cbMiddle, "field 'cbMiddle'");
    target.cbMiddle = finder.castView(view, R.id.cbMiddle, "field 'cbMiddle'");
    view = finder.findRequiredView(source, R.id.itemMiddle, "field 'itemMiddle' and method 'onMiddleClick'");
    target.itemMiddle = finder.castView(view, R.id.itemMiddle, "field 'itemMiddle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onMiddleClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ivPrivate, "field 'ivPrivate'");
    target.ivPrivate = finder.castView(view, R.id.ivPrivate, "field 'ivPrivate'");
    view = finder.findRequiredView(source, R.id.tvPrivate, "field 'tvPrivate'");
    target.tvPrivate = finder.castView(view, R.id.tvPrivate, "field 'tvPrivate'");
    view = finder.findRequiredView(source, R.id.tvPrivateHint, "field 'tvPrivateHint'");
    target.tvPrivateHint = finder.castView(view, R.id.tvPrivateHint, "field 'tvPrivateHint'");
    view = finder.findRequiredView(source, R.id.cbPrivate, "field 'cbPrivate'");
    target.cbPrivate = finder.castView(view, R.id.cbPrivate, "field 'cbPrivate'");
    view = finder.findRequiredView(source, R.id.itemPrivate, "field 'itemPrivate' and method 'onPrivateClick'");
    target.itemPrivate = finder.castView(view, R.id.itemPrivate, "field 'itemPrivate'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPrivateClick();
      }
    });
    // The done button only dismisses the dialog; the row handlers have already passed the choice
    // on.
    view = finder.findRequiredView(source, R.id.btnDone, "field 'btnDone' and method 'closeDialog'");
    target.btnDone = finder.castView(view, R.id.btnDone, "field 'btnDone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.closeDialog();
      }
    });
  }

  /**
   * Runs from ButterKnife.unbind in onDestroyView; after it, the click methods must not run,
   * because they touch the radio button fields.
   */
  @Override public void unbind(T target) {
    target.tvShare = null;
    target.ivPublic = null;
    target.tvPublic = null;
    target.tvPublicHint = null;
    target.cbPublic = null;
    target.itemPublic = null;
    target.ivMiddle = null;
    target.tvMiddle = null;
    target.tvMiddleHint = null;
    target.cbMiddle = null;
    target.itemMiddle = null;
    target.ivPrivate = null;
    target.tvPrivate = null;
    target.tvPrivateHint = null;
    target.cbPrivate = null;
    target.itemPrivate = null;
    target.btnDone = null;
  }
}
