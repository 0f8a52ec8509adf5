/*
 * Starts the next page fetch of an ActivityFeedTab when the endless-scroll base calls onLoadMore,
 * running a LoadMoreTask on a new thread.
 */
package com.valrivex;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.EndlessScrollListener;

class FeedScrollListener extends EndlessScrollListener {
    final ActivityFeedTab feedTab;

    FeedScrollListener(ActivityFeedTab feedTab, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.feedTab = feedTab;
    }

    @Override
    public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {
        // LoadMoreTask reads items.get(totalItemsCount - 2), so at least two rows are needed.
        if (totalItemsCount > 1) {
            feedTab.adapter.setLoading(true);
            feedTab.adapter.notifyDataSetChanged();
            // One past the size: with 20 rows this gives 21, and NotifyInsertedTask later
            // subtracts the 1 again.
            int startIndex = feedTab.items.size() + 1;
            new Thread(new LoadMoreTask(this, totalItemsCount, view, startIndex)).start();
        }
    }
}
