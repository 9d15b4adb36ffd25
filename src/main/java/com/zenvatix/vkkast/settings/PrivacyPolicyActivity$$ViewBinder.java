/*
 * Binds the privacy policy screen's web view and loading indicator by layout id and nulls both on
 * unbind. The indicator stays a plain View, so only the web view goes through castView.
 */
package com.zenvatix.vkkast.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

@SuppressWarnings("unchecked")
public class PrivacyPolicyActivity$$ViewBinder<T extends PrivacyPolicyActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    // The layout id uaWebView is bound to the field webView.
    view = finder.findRequiredView(source, R.id.uaWebView, "field 'webView'");
    target.webView = finder.castView(view, R.id.uaWebView, "field 'webView'");
    view = finder.findRequiredView(source, R.id.uaSpinner, "field 'spinner'");
    target.spinner = view;
  }

  @Override public void unbind(T target) {
    target.webView = null;
    target.spinner = null;
  }
}
