/*
 * Runs a background page fetch for either the activity feed or the editors' choice list, depending
 * on which constructor built it. The feed path takes a cursor id from an existing row, fetches the
 * rows before it, appends them through addItems and then posts NotifyInsertedTask; the editors'
 * path calls DiscoverTab.addEditorChoices and posts LoadMoreCallback.
 */
package com.valrivex;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.ServerApi;

import org.json.JSONArray;

class LoadMoreTask implements Runnable {
    final FeedScrollListener scrollListener;
    final int totalCount;
    final RecyclerView view;
    final int startIndex;

    // Editors'-choice paging (EditorScrollListener, LoadMoreCallback); owner is null when the
    // task pages the activity feed.
    final EditorScrollListener owner;
    final int position;
    final int itemCount;

    LoadMoreTask(FeedScrollListener scrollListener, int totalCount, RecyclerView view, int startIndex) {
        this.scrollListener = scrollListener;
        this.totalCount = totalCount;
        this.view = view;
        this.startIndex = startIndex;
        owner = null;
        position = 0;
        itemCount = 0;
    }

    LoadMoreTask(final EditorScrollListener listener,final int pos, final RecyclerView recyclerView, final int count) {
        owner = listener;
        position = pos;
        view = recyclerView;
        itemCount = count;
        scrollListener = null;
        totalCount = 0;
        startIndex = 0;
    }

    @Override
    public void run() {
        if (owner != null) {
            loadEditorChoices();
            return;
        }
        ActivityFeedTab tab = scrollListener.feedTab;
        // With totalCount 21 the cursor is the activityID in the header of items.get(19).
        String before = tab.items.get(totalCount - 2).header.optString("activityID");
        JSONArray array = ServerApi.fetchArray(before);
        tab.addItems(array);
        // Posted after addItems has queued its append on the UI thread, so the insert notice runs
        // after the new rows are in.
        view.post(new NotifyInsertedTask(this));
    }

    private void loadEditorChoices() {

        DiscoverTab discoverTab = owner.discoverTab;

        JSONArray moreItems = ServerApi.fetchArrayByKey(
                discoverTab.editorItems.get(position - 2).data.optString("Order"));
        discoverTab.addEditorChoices(moreItems);
        view.post(new LoadMoreCallback(this));
    }
}
