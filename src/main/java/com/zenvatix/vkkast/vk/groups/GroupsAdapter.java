/*
 * Supplies list rows for choosing a group to share to, each with an oval avatar loaded by Picasso,
 * the group name and a radio button. Each row's state comes from its VkGroup: needToShare sets the
 * check, and isShared disables the button. The view fields belong to the adapter and are refilled
 * on every getView call, so they are valid only for the row being built. selectedIndex is kept
 * apart from the groups' flags.
 */
package com.zenvatix.vkkast.vk.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.zenvatix.vkkast.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class GroupsAdapter extends BaseAdapter {

    Context mContext;
    public ArrayList<VkGroup> groupList = new ArrayList<VkGroup>();

    // Bound by GroupsAdapter$$ViewBinder
    ImageView ivAvatar;

    TextView tvGroupName;

    RadioButton cbNeedToShare;

    /**
     * Stays 0 when no group has needToShare set.
     */
    private int selectedIndex = 0;

    public GroupsAdapter(Context context, ArrayList<VkGroup> groups) {
        mContext = context;
        groupList = groups;
        // The last group with needToShare wins, so flags [true, false, true] leave the index at 2.
        for (int i = 0; i < groups.size(); i++){
            if (groups.get(i).isNeedToShare()) {
                selectedIndex = i;
            }
        }
    }

    private IOnCheckboxClick listener;

    public GroupsAdapter(Context context, ArrayList<VkGroup> groups, IOnCheckboxClick listener) {
        mContext = context;
        groupList = groups;
        this.listener = listener;
    }

    public interface IOnCheckboxClick {
        void onCheckboxClick();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public ArrayList<VkGroup> getGroupList() {
        return groupList;
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public VkGroup getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is, and every field is rebound below for the current
        // position.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_vk_group, null);
        }

        // Binding again on each call is needed because the view fields belong to the adapter and
        // not to the row.
        ButterKnife.bind(this, convertView);
        tvGroupName.setText(groupList.get(position).getName());

        Transformation transformation = new RoundedTransformationBuilder()
                .oval(true)
                .build();

        Picasso.with(mContext).load(groupList.get(position).getGroupAvatar())
                .fit().centerCrop()
                .transform(transformation)
                .into(ivAvatar);

        // Both branches are set explicitly because a recycled row may still show the previous
        // group's state.
        if (groupList.get(position).isNeedToShare()) {
            cbNeedToShare.setChecked(true);
        } else {
            cbNeedToShare.setChecked(false);
        }


        // A group that is already shared keeps its check state but cannot be toggled.
        if (groupList.get(position).isShared()) {
            cbNeedToShare.setEnabled(false);
        } else {
            cbNeedToShare.setEnabled(true);
        }

        return convertView;

    }

    private void uncheckGroups() {
        for (VkGroup group : groupList) {
            group.setNeedToShare(false);
        }
    }
}
