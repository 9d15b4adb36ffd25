/*
 * Feeds a ViewPager one page per OkGroup: each page is inflated from the given layout, shows the
 * group name and a round avatar or a placeholder, and passes avatar taps to the ClickListener.
 * setData replaces the list and notifies the pager, which then rebuilds every page because
 * getItemPosition answers POSITION_NONE.
 */
package com.zenvatix.vkkast.ok;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.ok.models.OkGroup;
import com.zenvatix.vkkast.utils.GlideHelper;
import com.zenvatix.vkkast.views.FrameLayoutWithPosition;

import java.util.ArrayList;
import java.util.List;

public final class OkGroupsAdapter extends PagerAdapter {

    final ClickListener listener;
    private final List<OkGroup> data = new ArrayList<>();
    private final int layout;
    private LayoutInflater viewFactory;
    private final Context context;

    /**
     * The layout must contain views with ids scale_anchor, avatar and name, since instantiateItem
     * looks each one up and uses it directly.
     */
    public OkGroupsAdapter(Context context, ClickListener l, @LayoutRes int layout) {
        this.context = context;
        this.listener = l;
        viewFactory = LayoutInflater.from(context);
        this.layout = layout;
    }

    public OkGroup getData(int position) {return data.get(position);}

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the group's groupId string, not a numeric id.
     */
    public String getItemId(int position) {
        return data.get(position).groupId;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OkGroup okGroup = data.get(position);

        String photoSmall = okGroup.photoSmall;

        // The lambda captures the position and group of this binding, so a tap reports the values
        // the page was built with.
        View.OnClickListener onClickListener = v -> listener.clicked(position, okGroup);

        View convertView = viewFactory.inflate(layout, container, false);
        FrameLayoutWithPosition scaleAnchor = convertView.findViewById(R.id.scale_anchor);

        ImageView avatar = convertView.findViewById(R.id.avatar);
        TextView name = convertView.findViewById(R.id.name);
        name.setText(okGroup.name);

        // Null or empty small-photo URLs fall back to the bundled big placeholder instead of a
        // network load.
        if (photoSmall == null || photoSmall.isEmpty()) {
            avatar.setImageResource(R.drawable.pic_group_placeholder_big);
        } else {
            GlideHelper.loadRoundPicture(context, photoSmall, avatar);
        }

        avatar.setOnClickListener(onClickListener);

        scaleAnchor.setPosition(position);

        // Adding the page here and returning the same view is what lets isViewFromObject match
        // pages by identity.
        container.addView(convertView);

        return convertView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);

        // Tags are rewritten only when the removed position is at or past the last child index;
        // with three children left and position 2, only the child at index 2 gets tag 2.
        if (position >= container.getChildCount() - 1) {
            for (int i = position; i < container.getChildCount(); i++) {
                container.getChildAt(i).setTag(i);
            }
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return object == view;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages bind their group once, so after setData every page is destroyed and made anew.
        return POSITION_NONE;
    }

    public void setData(ArrayList<OkGroup> groups) {
        data.clear();
        data.addAll(groups);
        notifyDataSetChanged();
    }

    public interface ClickListener {
        void clicked(int position, OkGroup okGroup);
    }

}
