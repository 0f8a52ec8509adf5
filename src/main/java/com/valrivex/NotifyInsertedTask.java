/*
 * Reports the range appended by a feed LoadMoreTask. With startIndex 21 and 30 rows afterwards,
 * the insert starts at 20 and covers 30 - 21 + 1 = 10 rows.
 */
package com.valrivex;

class NotifyInsertedTask implements Runnable {
    final LoadMoreTask loadMoreTask;

    NotifyInsertedTask(LoadMoreTask loadMoreTask) {
        this.loadMoreTask = loadMoreTask;
    }

    @Override
    public void run() {
        LoadMoreTask task = loadMoreTask;
        ActivityFeedTab tab = task.scrollListener.feedTab;
        tab.adapter.notifyItemRangeInserted(task.startIndex - 1, tab.items.size() - task.startIndex + 1);
    }
}
