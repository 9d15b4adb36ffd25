/*
 * Pages through groups in a pager, inflating one page per group from the layout resource passed to
 * the constructor. Each page shows the name and a round avatar through GlideHelper, or a
 * placeholder when the URL is null. Tapping the avatar reports the page index and group to the
 * ClickListener. setData replaces the list and notifies the pager, and the page view itself is the
 * key object the pager tracks.
 */
package com.zenvatix.vkkast.vk.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.utils.GlideHelper;
import com.zenvatix.vkkast.views.FrameLayoutWithPosition;

import java.util.ArrayList;
import java.util.List;

public class VKGroupsAdapter extends PagerAdapter {

    public interface ClickListener {
        void clicked(int index, VkGroup object);
    }

    private LayoutInflater viewFactory;

    private final List<VkGroup> data = new ArrayList<VkGroup>();
    private final Context context;
    final ClickListener listener;
    private final int layout;

    /**
     * scaleFitLayoutRes must contain views with the ids scale_anchor, avatar and name, because
     * instantiateItem looks them up by those ids.
     */
    public VKGroupsAdapter(Context context, ClickListener listener, int scaleFitLayoutRes) {
        this.context = context;
        this.listener = listener;
        viewFactory = LayoutInflater.from(context);
        layout = scaleFitLayoutRes;
    }

    public VkGroup getData(int index) {
        return data.get(index);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final VkGroup group = data.get(position);
        String avatarUrl = group.getGroupAvatar();
        // The lambda captures this page's position and group, so the callback reports the values
        // that were current when the page was created.
        final View.OnClickListener listener = v -> this.listener.clicked(position, group);

        View view = viewFactory.inflate(layout, container, false);
        FrameLayoutWithPosition background = view.findViewById(R.id.scale_anchor);
        ImageView image = view.findViewById(R.id.avatar);
        if (avatarUrl != null){
            GlideHelper.loadRoundPicture(context, avatarUrl, image);
        } else {
            image.setImageResource(R.drawable.pic_group_placeholder_big);
        }
        TextView name = view.findViewById(R.id.name);
        name.setText(group.getName());
        image.setOnClickListener(listener);
        background.setPosition(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity because instantiateItem returns the inflated view itself
        // as the key.
        return object == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // After the removal, when position is at or past the last remaining child index, each
        // child from position to the end is tagged with its index. With 3 children left and
        // position 2, child 2 gets the tag 2.
        if (position >= container.getChildCount() - 1) {
            for (; position < container.getChildCount(); position++) {
                View child = container.getChildAt(position);
                child.setTag(position);
            }
        }
    }

    /**
     * Copies the items into the owned list, so later changes to the passed list do not reach the
     * pager.
     */
    public void setData(ArrayList<VkGroup> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }
}
