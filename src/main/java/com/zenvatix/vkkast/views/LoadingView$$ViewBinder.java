/*
 * Binds LoadingView's three view fields by id from its inflated children and clears them on
 * unbind. findRequiredView fails with an error naming the field if the id is missing, and castView
 * casts the found view to the field's type. mainLayout is a plain View and needs no cast.
 */
package com.zenvatix.vkkast.views;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvatix.vkkast.R;

public class LoadingView$$ViewBinder<T extends com.zenvatix.vkkast.views.LoadingView> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.animationView, "field 'animationView'");
        target.animationView = finder.castView(view, R.id.animationView, "field 'animationView'");
        view = finder.findRequiredView(source, R.id.tvLoading, "field 'tvLoading'");
        target.tvLoading = finder.castView(view, R.id.tvLoading, "field 'tvLoading'");
        view = finder.findRequiredView(source, R.id.mainLayout, "field 'mainLayout'");
        target.mainLayout = view;
    }

    @Override
    public void unbind(final T target) {
        // Once unbound, the fields are null, so LoadingView's startAnim, stopAnim and
        // setStatusText would throw until it is bound again.
        target.animationView = null;
        target.tvLoading = null;
        target.mainLayout = null;
    }
}
