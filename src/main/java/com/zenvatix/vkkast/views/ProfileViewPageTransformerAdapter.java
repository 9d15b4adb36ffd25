/*
 * Listens to a ViewPager's scrolling and, on every scroll callback, runs each transformer in the
 * list on each attached page, passing that page's offset from the current scroll position. Every
 * page must be a ViewGroup whose first child is a FrameLayoutWithPosition holding that page's
 * adapter index. The offset comes from that stored index, not from the child order, which need not
 * match the pages' order on screen.
 */
package com.zenvatix.vkkast.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.PageTransformer;

import java.util.Iterator;
import java.util.List;

public final class ProfileViewPageTransformerAdapter implements ViewPager.OnPageChangeListener {
    final ViewPager pager;
    final List<PageTransformer> transformers;

    public ProfileViewPageTransformerAdapter(ViewPager pager, List<PageTransformer> transformers) {
        this.pager = pager;
        this.transformers = transformers;
    }

    /**
     * Applies every transformer to each page of the {@link ViewPager} while it scrolls.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int childCount = pager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = pager.getChildAt(i);
            // If a page lacks this structure, the cast throws a ClassCastException during
            // scrolling.
            FrameLayoutWithPosition child = (FrameLayoutWithPosition) ((ViewGroup) v).getChildAt(0);
            // For example, a page stored at position 3 while the pager is at position 2 with
            // offset 0.25 gets 3 - 2 - 0.25 = 0.75, meaning three quarters of a page width to the
            // right of the centred slot.
            float currentPos = child.getPosition() - position - positionOffset;
            Iterator<PageTransformer> it = transformers.iterator();
            while (it.hasNext()) {
                PageTransformer transformer = it.next();
                transformer.transformPage(v, currentPos);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
