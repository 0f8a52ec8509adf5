/*
 * Starts the next user feed fetch when the endless-scroll base calls onLoadMore, running a
 * UserLoadMoreTask on a new thread.
 */
package com.valrivex;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.EndlessScrollListener;

class UserScrollListener extends EndlessScrollListener {
    final UserFeedTab feedTab;

    UserScrollListener(UserFeedTab feedTab, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.feedTab = feedTab;
    }

    @Override
    public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {
        // UserLoadMoreTask reads items.get(totalItemsCount - 2), so at least two rows are
        // required.
        if (totalItemsCount > 1) {
            feedTab.adapter.setLoading(true);
            feedTab.adapter.notifyDataSetChanged();
            // Size plus one: 15 rows give 16, and UserNotifyInsertedTask subtracts the 1 again.
            int startIndex = feedTab.items.size() + 1;
            new Thread(new UserLoadMoreTask(this, totalItemsCount, view, startIndex)).start();
        }
    }
}
