/*
 * Notifies the grid adapter of rows inserted from task.itemCount, counting editorItems.size()
 * minus that start.
 */
package com.valrivex;

class LoadMoreCallback implements Runnable {

    final LoadMoreTask task;

    LoadMoreCallback(final LoadMoreTask owner) {
        task = owner;
    }

    @Override
    public void run() {

        DiscoverTab discoverTab = task.owner.discoverTab;

        discoverTab.itemAdapter.notifyItemRangeInserted(
                task.itemCount,
                discoverTab.editorItems.size()-task.itemCount);
    }
}
