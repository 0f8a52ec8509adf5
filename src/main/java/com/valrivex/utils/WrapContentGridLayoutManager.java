/*
 * A grid layout manager that keeps an exception in the layout pass from crashing the app, and that
 * smooth-scrolls to a position faster than the stock scroller. smoothScrollToPosition builds a
 * LinearSmoothScroller that takes its direction from this manager, and onLayoutChildren reports
 * any failure to CrashReporter and returns.
 */
package com.valrivex.utils;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.CrashReporter;

public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel. At densityDpi 480 this is about 0.0104, so 1000 px take
                // roughly 10 ms, a fifth of the time LinearSmoothScroller's default 25f/densityDpi
                // gives.
                return 5f/displayMetrics.densityDpi;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return WrapContentGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Any Exception is caught, logged under the tag WrapContentLM and reported, and layout
        // ends for this pass.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e){
            Log.e("WrapContentLM", "meet a IOOBE in RecyclerView");
            CrashReporter.logException(e);
        }
    }
}
