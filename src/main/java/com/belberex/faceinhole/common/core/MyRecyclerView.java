/*
 * Extends RecyclerView with a scroll listener that detects when a downward scroll has brought the
 * last adapter item into view and then calls an optional bottom-reached callback. Every
 * constructor attaches the same internal listener, so the check runs without any setup beyond
 * setting the callback, which may be changed or cleared at any time.
 */
package com.belberex.faceinhole.common.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    /**
     * Callback for "scrolled to the end"; it receives the RecyclerView that produced the scroll
     * event.
     */
    public interface OnBottomReachedListener {
        public void onBottomReached(RecyclerView rv);
    }

    private OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only downward scrolls (positive dy) are checked, so upward scrolls and layout passes
            // with dy 0 never fire the callback.
            if (dy > 0) {

                if (getLayoutManager() == null) return;
                int visibleItemCount = getLayoutManager().getChildCount();
                int totalItemCount = getLayoutManager().getItemCount();
                // The cast requires the layout manager to be a GridLayoutManager (or a subclass);
                // any other type throws here.
                int pastVisibleItems = ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();

                // Example: 6 attached children, first visible position 14, 20 items gives 20 ≥ 20,
                // so the callback fires; it fires again on every further downward scroll event
                // while this holds.
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    if (bottomReachedListener != null) {
                        bottomReachedListener.onBottomReached(recyclerView);
                    }
                }
            }
        }
    };

    /**
     * Each constructor registers the shared scroll listener once.
     */
    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addOnScrollListener(scrollListener);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(scrollListener);
    }

    public MyRecyclerView(Context context) {
        super(context);
        addOnScrollListener(scrollListener);
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return bottomReachedListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.bottomReachedListener = onBottomReachedListener;
    }

    /**
     * Null means scroll-to-end events are ignored.
     */
    private OnBottomReachedListener bottomReachedListener;


}
