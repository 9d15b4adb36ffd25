/*
 * Binds the settings screen's views onto a SettingsActivity at runtime through ButterKnife. bind
 * looks up each required view by its resource id in the given source and assigns it to the
 * matching target field, casting to the field's widget type where one is needed; unbind later sets
 * every one of those same fields back to null. The two methods must stay in step, so adding a
 * field to the activity means adding both a lookup here and a matching null assignment.
 */
package com.zenvatix.vkkast.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// findRequiredView fails with the quoted field description if the id is absent from the
		// layout, so a layout missing any of these views stops binding at that view. castView then
		// converts the view to the type of the receiving field.
		view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
		target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
		view = finder.findRequiredView(source, R.id.switchOK, "field 'switchOK'");
		target.switchOK = finder.castView(view, R.id.switchOK, "field 'switchOK'");
		view = finder.findRequiredView(source, R.id.ivOKAva, "field 'ivOKAva'");
		target.ivOKAva = finder.castView(view, R.id.ivOKAva, "field 'ivOKAva'");
		view = finder.findRequiredView(source, R.id.itemOk, "field 'itemOk'");
		// The clickable row containers are plain View fields, so they are assigned without a cast.
		target.itemOk = view;
		view = finder.findRequiredView(source, R.id.tvOkLoginState, "field 'tvOkLoginState'");
		target.tvOkLoginState = finder.castView(view, R.id.tvOkLoginState, "field 'tvOkLoginState'");
		view = finder.findRequiredView(source, R.id.switchVK, "field 'switchVK'");
		target.switchVK = finder.castView(view, R.id.switchVK, "field 'switchVK'");
		view = finder.findRequiredView(source, R.id.tvVKLoginState, "field 'tvVKLoginState'");
		target.tvVKLoginState = finder.castView(view, R.id.tvVKLoginState, "field 'tvVKLoginState'");
		view = finder.findRequiredView(source, R.id.ivVKAva, "field 'ivVKAva'");
		target.ivVKAva = finder.castView(view, R.id.ivVKAva, "field 'ivVKAva'");
		view = finder.findRequiredView(source, R.id.itemVk, "field 'itemVk'");
		target.itemVk = view;
		view = finder.findRequiredView(source, R.id.switchTwitch, "field 'switchTwitch'");
		target.switchTwitch = finder.castView(view, R.id.switchTwitch, "field 'switchTwitch'");
		view = finder.findRequiredView(source, R.id.ivTwitchAva, "field 'ivTwitchAva'");
		target.ivTwitchAva = finder.castView(view, R.id.ivTwitchAva, "field 'ivTwitchAva'");
		// The Twitch and YouTube rows are looked up under rl-prefixed ids yet stored in item
		// fields, so renaming either side requires editing the id and the message string.
		view = finder.findRequiredView(source, R.id.rlTwitch, "field 'itemTwitch'");
		target.itemTwitch = view;
		view = finder.findRequiredView(source, R.id.tvTwitchLoginState, "field 'tvTwitchLoginState'");
		target.tvTwitchLoginState = finder.castView(view, R.id.tvTwitchLoginState, "field 'tvTwitchLoginState'");
		view = finder.findRequiredView(source, R.id.switchYT, "field 'switchYT'");
		target.switchYT = finder.castView(view, R.id.switchYT, "field 'switchYT'");
		view = finder.findRequiredView(source, R.id.ivYTAva, "field 'ivYTAva'");
		target.ivYTAva = finder.castView(view, R.id.ivYTAva, "field 'ivYTAva'");
		view = finder.findRequiredView(source, R.id.rlYT, "field 'itemYT'");
		target.itemYT = view;
		view = finder.findRequiredView(source, R.id.tvYTLoginState, "field 'tvYTLoginState'");
		target.tvYTLoginState = finder.castView(view, R.id.tvYTLoginState, "field 'tvYTLoginState'");
	}

	@Override
	public void unbind(T target) {
		// Clears every reference set in bind, so the activity's views can be released after
		// unbinding.
		target.toolbar = null;
		target.switchOK = null;
		target.ivOKAva = null;
		target.itemOk = null;
		target.tvOkLoginState = null;
		target.switchVK = null;
		target.tvVKLoginState = null;
		target.ivVKAva = null;
		target.itemVk = null;
		target.switchTwitch = null;
		target.ivTwitchAva = null;
		target.itemTwitch = null;
		target.tvTwitchLoginState = null;
		target.switchYT = null;
		target.ivYTAva = null;
		target.itemYT = null;
		target.tvYTLoginState = null;
	}
}
