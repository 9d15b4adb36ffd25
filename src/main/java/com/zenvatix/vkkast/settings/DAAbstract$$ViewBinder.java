/*
 * Looks up the view with id etDAUrl in the bound layout, casts it and stores it in a DAAbstract's
 * etDAUrl field; unbind nulls that field again.
 */
package com.zenvatix.vkkast.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

public class DAAbstract$$ViewBinder<T extends DAAbstract> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etDAUrl, "field 'etDAUrl'");
    target.etDAUrl = finder.castView(view, R.id.etDAUrl, "field 'etDAUrl'");
  }

  @Override public void unbind(T target) {
    target.etDAUrl = null;
  }
}
