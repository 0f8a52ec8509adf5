package com.valrivex.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A header laid over the top of a RecyclerView, its sibling in the layout. attachTo makes room
 * for it above the list's first item and moves it with the list's scrolling, so that it looks
 * like the list's first row. Attaching again to the same list changes nothing.
 */
public class RecyclerViewHeader extends RelativeLayout {

    private RecyclerView recyclerView;

    private final RecyclerView.ItemDecoration spacer = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = parent.getChildAdapterPosition(view) == 0 ? getHeight() : 0;
        }
    };

    private final RecyclerView.OnScrollListener follower = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView list, int dx, int dy) {
            setTranslationY(-list.computeVerticalScrollOffset());
        }
    };

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(RecyclerView list) {
        if (recyclerView == list) return;
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spacer);
            recyclerView.removeOnScrollListener(follower);
        }
        recyclerView = list;
        list.addItemDecoration(spacer);
        list.addOnScrollListener(follower);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (recyclerView != null && h != oldh) recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.invalidateItemDecorations();
            }
        });
    }
}
