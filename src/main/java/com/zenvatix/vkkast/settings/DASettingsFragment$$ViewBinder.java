/*
 * Binds the settings fragment's five views by layout id after the parent binder has bound its own,
 * and clears the same five fields on unbind. Each lookup is required, so a missing id fails
 * binding with a message naming the field, and castView converts the found view to the field's
 * declared type.
 */
package com.zenvatix.vkkast.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

@SuppressWarnings("unchecked")
public class DASettingsFragment$$ViewBinder<T extends DASettingsFragment> extends DAAbstract$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binder runs first so inherited fields are set before these; unbind follows the
    // same order, calling super before nulling.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.tvDonationLink1, "field 'tvDonationLink1'");
    target.tvDonationLink1 = finder.castView(view, R.id.tvDonationLink1, "field 'tvDonationLink1'");
    view = finder.findRequiredView(source, R.id.tvTurnOff, "field 'tvTurnOff'");
    target.tvTurnOff = finder.castView(view, R.id.tvTurnOff, "field 'tvTurnOff'");
    view = finder.findRequiredView(source, R.id.tvDonationLink2, "field 'tvDonationLink2'");
    target.tvDonationLink2 = finder.castView(view, R.id.tvDonationLink2, "field 'tvDonationLink2'");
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
