package com.valrivex;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.ServerApi;

import org.json.JSONArray;

class LoadMoreTask implements Runnable {
    final FeedScrollListener scrollListener;
    final int totalCount;
    final RecyclerView view;
    final int startIndex;

    LoadMoreTask(FeedScrollListener scrollListener, int totalCount, RecyclerView view, int startIndex) {
        this.scrollListener = scrollListener;
        this.totalCount = totalCount;
        this.view = view;
        this.startIndex = startIndex;
    }

    @Override
    public void run() {
        ActivityFeedTab tab = scrollListener.feedTab;
        // Pages by the activityID of the second-to-last counted row: with totalCount 20 this reads
        // items.get(18). onLoadMore keeps totalCount above 1.
        String before = tab.items.get(totalCount - 2).header.optString("activityID");
        JSONArray array = ServerApi.fetchArray(before);
        tab.addItems(array);
        view.post(new NotifyInsertedTask(this));
    }
}
