/*
 * A RecyclerView that remembers whether the user has scrolled recently. Each scroll state change
 * sets a flag and restarts a five-second timer that clears it. Callers read the flag through
 * wasScrolledWhileVisible and can clear it early with resetScrollState.
 */
package com.zenvatix.vkkast.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;

public class CommentsRecyclerView extends RecyclerView {
    private boolean wasScrolled;

    public boolean wasScrolledWhileVisible() {
        return wasScrolled;
    }

    public void resetScrollState() {
        wasScrolled = false;
    }

    public CommentsRecyclerView(Context context) {
        super(context);
        init();
    }

    public CommentsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommentsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Handler is bound to the looper of the thread that builds the view, normally the main thread,
     * so the reset runnable runs there too.
     */
    Handler scrollHandler;
    Runnable scrollRunnable;

    private void init() {
        scrollHandler = new Handler();
        scrollRunnable = () -> wasScrolled = false;
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                Logger.e("onScrollStateChanged " + newState);
                // Mark as scrolled and reset the flag after 5 seconds without scroll events
                wasScrolled = true;
                // Dropping every pending callback first makes only the latest change count:
                // changes at 0 s and 3 s clear the flag at 8 s, not at 5 s.
                scrollHandler.removeCallbacksAndMessages(null);
                scrollHandler.postDelayed(scrollRunnable, 5000);
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }
}
