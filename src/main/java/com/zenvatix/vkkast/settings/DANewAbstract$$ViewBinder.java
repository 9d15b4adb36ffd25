/*
 * Connects each view field of a DANewAbstract fragment to the view with the matching id in an
 * inflated layout, and clears those fields again. bind looks up each id through the Finder, which
 * reports an error naming the quoted field if the view is absent, then casts the view to the
 * field's declared type. unbind sets the same fields to null so the fragment stops holding the
 * views. Both methods cover one field set, so a field added to one belongs in the other.
 */
package com.zenvatix.vkkast.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

/**
 * The bound on T lets this binder serve DANewAbstract and any subclass, since it only touches
 * fields declared in DANewAbstract, which are package-private and reached from the same package.
 */
public class DANewAbstract$$ViewBinder<T extends DANewAbstract> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is a required one, so a layout missing any of these ids fails here rather than
   * leaving a null field for later code to trip over.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.step, "field 'step'");
    target.step = finder.castView(view, R.id.step, "field 'step'");
    view = finder.findRequiredView(source, R.id.topic, "field 'topic'");
    target.topic = finder.castView(view, R.id.topic, "field 'topic'");
    view = finder.findRequiredView(source, R.id.annotation, "field 'annotation'");
    target.annotation = finder.castView(view, R.id.annotation, "field 'annotation'");
    view = finder.findRequiredView(source, R.id.etDAUrl, "field 'etDAUrl'");
    target.etDAUrl = finder.castView(view, R.id.etDAUrl, "field 'etDAUrl'");
    // The field name and the id differ here (webView versus donation_web_view), and the quoted
    // text follows the field name, so an error message points at the Java field, not the layout
    // id.
    view = finder.findRequiredView(source, R.id.donation_web_view, "field 'webView'");
    target.webView = finder.castView(view, R.id.donation_web_view, "field 'webView'");
    view = finder.findRequiredView(source, R.id.url_dialog, "field 'dialog'");
    target.dialog = finder.castView(view, R.id.url_dialog, "field 'dialog'");
    // btnStop, btnNext and btnReady are declared as plain View, so the found view is assigned
    // directly with no cast step.
    view = finder.findRequiredView(source, R.id.ivStop, "field 'btnStop'");
    target.btnStop = view;
    view = finder.findRequiredView(source, R.id.ivNext, "field 'btnNext'");
    target.btnNext = view;
    view = finder.findRequiredView(source, R.id.ivReady, "field 'btnReady'");
    target.btnReady = view;
    view = finder.findRequiredView(source, R.id.tvDonationLink2, "field 'tvDonationLink2'");
    target.tvDonationLink2 = finder.castView(view, R.id.tvDonationLink2, "field 'tvDonationLink2'");
    view = finder.findRequiredView(source, R.id.loading_spinner, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.loading_spinner, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.da_bottom_sheet, "field 'llBottomSheet'");
    target.llBottomSheet = finder.castView(view, R.id.da_bottom_sheet, "field 'llBottomSheet'");
    view = finder.findRequiredView(source, R.id.topSheet, "field 'top'");
    target.top = finder.castView(view, R.id.topSheet, "field 'top'");
    view = finder.findRequiredView(source, R.id.bg_sheet, "field 'bgBottomSheet'");
    target.bgBottomSheet = finder.castView(view, R.id.bg_sheet, "field 'bgBottomSheet'");
    view = finder.findRequiredView(source, R.id.round1, "field 'round1'");
    target.round1 = finder.castView(view, R.id.round1, "field 'round1'");
    view = finder.findRequiredView(source, R.id.round2, "field 'round2'");
    target.round2 = finder.castView(view, R.id.round2, "field 'round2'");
    view = finder.findRequiredView(source, R.id.round3, "field 'round3'");
    target.round3 = finder.castView(view, R.id.round3, "field 'round3'");
    view = finder.findRequiredView(source, R.id.round4, "field 'round4'");
    target.round4 = finder.castView(view, R.id.round4, "field 'round4'");
    view = finder.findRequiredView(source, R.id.box4, "field 'boxToHide'");
    target.boxToHide = finder.castView(view, R.id.box4, "field 'boxToHide'");
    view = finder.findRequiredView(source, R.id.open_content, "field 'contentView'");
    target.contentView = finder.castView(view, R.id.open_content, "field 'contentView'");
    // The field connected is bound to the view with id tvTurnOff; the two names differ, so a
    // search by id will not find this field by name.
    view = finder.findRequiredView(source, R.id.tvTurnOff, "field 'connected'");
    target.connected = finder.castView(view, R.id.tvTurnOff, "field 'connected'");
    view = finder.findRequiredView(source, R.id.btnFastEnd, "field 'btnFastEnd'");
    target.btnFastEnd = finder.castView(view, R.id.btnFastEnd, "field 'btnFastEnd'");
    view = finder.findRequiredView(source, R.id.bufferPaste, "field 'buffer'");
    target.buffer = finder.castView(view, R.id.bufferPaste, "field 'buffer'");
    view = finder.findRequiredView(source, R.id.linkToPaste, "field 'link'");
    target.link = finder.castView(view, R.id.linkToPaste, "field 'link'");
  }

  /**
   * Called when the fragment's views go away; after this, any handler that still reads these
   * fields will get null.
   */
  @Override public void unbind(T target) {
    target.step = null;
    target.topic = null;
    target.annotation = null;
    target.etDAUrl = null;
    target.webView = null;
    target.dialog = null;
    target.btnStop = null;
    target.btnNext = null;
    target.btnReady = null;
    target.tvDonationLink2 = null;
    target.progressBar = null;
    target.llBottomSheet = null;
    target.top = null;
    target.bgBottomSheet = null;
    target.round1 = null;
    target.round2 = null;
    target.round3 = null;
    target.round4 = null;
    target.boxToHide = null;
    target.contentView = null;
    target.connected = null;
    target.btnFastEnd = null;
    target.buffer = null;
    target.link = null;
  }
}
