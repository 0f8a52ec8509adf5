/*
 * Bridges endless scrolling of the Discover grid to LoadMoreTask, starting one new thread per
 * requested page.
 */
package com.valrivex;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.EndlessScrollListener;

class EditorScrollListener extends EndlessScrollListener {

    final DiscoverTab discoverTab;

    EditorScrollListener(DiscoverTab context,GridLayoutManager manager) {
        super(manager);
        discoverTab = context;
    }


    @Override
    public void onLoadMore(int page, final int totalItemsCount, final RecyclerView view) {

        // A count of 1 is the header alone; itemCount, editorItems plus the header, marks where
        // new rows start.
        if (totalItemsCount > 1) {

            final int itemCount = discoverTab.editorItems.size() + 1;

            new Thread(new LoadMoreTask(this,totalItemsCount, view, itemCount)).start();

        }

    }
}
