/*
 * A RelativeLayout that inflates loader_layout into itself and binds its child views in every
 * constructor. It ties its Lottie animation to its own visibility: setting it to VISIBLE plays the
 * animation, and any other value, INVISIBLE or GONE, cancels it. setStatusText replaces the label
 * text.
 */
package com.zenvatix.vkkast.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvatix.vkkast.R;

public class LoadingView extends RelativeLayout {



    /**
     * Package-private so that the generated LoadingView$$ViewBinder in the same package can assign
     * and clear these fields.
     */
    LottieAnimationView animationView;
    TextView tvLoading;
    View mainLayout;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public LoadingView(Context context) {
        super(context);
        initializeViews(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context
     *           the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.loader_layout, this);
        // Binding must follow inflation, because the binder looks up the ids among the children
        // that were just added; done earlier, the required lookups would fail.
        ButterKnife.bind(this, this);
    }

    public void startAnim() {
        animationView.playAnimation();
    }

    public void stopAnim() {
        animationView.cancelAnimation();
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        // Each call to setVisibility restarts or cancels the animation, even when the visibility
        // is already the same value.
        if (visibility == VISIBLE) {
            startAnim();
        } else {
            stopAnim();
        }
    }

    public void setStatusText(final String status) {
        tvLoading.setText(status);
    }


}
