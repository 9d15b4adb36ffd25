/*
 * Extends the base binder for DAGoalFragment: after the inherited etDAUrl binding it looks up five
 * more views by id, casts each one and stores it in the fragment's field of the same name; unbind
 * runs the base unbind and then nulls all five.
 */
package com.zenvatix.vkkast.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

public class DAGoalFragment$$ViewBinder<T extends DAGoalFragment> extends DAAbstract$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.tvDonationLink1, "field 'tvDonationLink1'");
    target.tvDonationLink1 = finder.castView(view, R.id.tvDonationLink1, "field 'tvDonationLink1'");
    view = finder.findRequiredView(source, R.id.tvTurnOff, "field 'tvTurnOff'");
    target.tvTurnOff = finder.castView(view, R.id.tvTurnOff, "field 'tvTurnOff'");
    view = finder.findRequiredView(source, R.id.tvDonationLink2, "field 'tvDonationLink2'");
    target.tvDonationLink2 = finder.castView(view, R.id.tvDonationLink2, "field 'tvDonationLink2'");
    // DAGoalFragment declares its own etDAUrl, which hides the inherited one, so this line fills
    // the subclass field while super.bind filled the base field with the same view.
    view = finder.findRequiredView(source, R.id.etDAUrl, "field 'etDAUrl'");
    target.etDAUrl = finder.castView(view, R.id.etDAUrl, "field 'etDAUrl'");
    view = finder.findRequiredView(source, R.id.btnAddDonations, "field 'btnAddDonations'");
    target.btnAddDonations = finder.castView(view, R.id.btnAddDonations, "field 'btnAddDonations'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.tvDonationLink1 = null;
    target.tvTurnOff = null;
    target.tvDonationLink2 = null;
    target.etDAUrl = null;
    target.btnAddDonations = null;
  }
}
