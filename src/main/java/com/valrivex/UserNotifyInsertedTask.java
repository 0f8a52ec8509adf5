/*
 * Reports the appended range. With startIndex 16 and 26 rows afterwards, the insert starts at
 * position 15 and covers 26 - 16 + 1 = 11 rows.
 */
package com.valrivex;

class UserNotifyInsertedTask implements Runnable {
    final UserLoadMoreTask loadMoreTask;

    UserNotifyInsertedTask(UserLoadMoreTask loadMoreTask) {
        this.loadMoreTask = loadMoreTask;
    }

    @Override
    public void run() {
        UserLoadMoreTask task = loadMoreTask;
        UserFeedTab tab = task.scrollListener.feedTab;
        tab.adapter.notifyItemRangeInserted(task.startIndex - 1, tab.items.size() - task.startIndex + 1);
    }
}
