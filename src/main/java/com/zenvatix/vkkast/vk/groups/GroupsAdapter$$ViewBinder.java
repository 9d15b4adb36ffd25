/*
 * Binds the three row views of GroupsAdapter by id from an inflated layout and clears them on
 * unbind. findRequiredView makes a missing id fail at bind time instead of leaving a null field.
 */
package com.zenvatix.vkkast.vk.groups;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

public class GroupsAdapter$$ViewBinder<T extends GroupsAdapter> implements ButterKnife.ViewBinder<T> {
  /**
   * The target is the adapter itself, so each bind overwrites the fields with the views of
   * whichever row was bound last.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.ivAvatar = finder.castView(finder.findRequiredView(source, R.id.ivAvatar,
        "field 'ivAvatar'"), R.id.ivAvatar, "field 'ivAvatar'");
    target.tvGroupName = finder.castView(finder.findRequiredView(source, R.id.tvGroupName,
        "field 'tvGroupName'"), R.id.tvGroupName, "field 'tvGroupName'");
    target.cbNeedToShare = finder.castView(finder.findRequiredView(source, R.id.cbNeedToShare,
        "field 'cbNeedToShare'"), R.id.cbNeedToShare, "field 'cbNeedToShare'");
  }

  @Override public void unbind(T target) {
    target.ivAvatar = null;
    target.tvGroupName = null;
    target.cbNeedToShare = null;
  }
}
