/*
 * Wires the error dialog's done button to closeDialog. It uses a debouncing listener that
 * collapses rapid repeat taps into one call. unbind has nothing to clear because no fields are
 * bound.
 */
package com.zenvatix.vkkast.youtube;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zenvatix.vkkast.R;

public class ErrorDialog$$ViewBinder<T extends ErrorDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when btnDone is absent, with a message naming closeDialog.
    view = finder.findRequiredView(source, R.id.btnDone, "method 'closeDialog'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.closeDialog();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
