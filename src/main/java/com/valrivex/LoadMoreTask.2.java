package com.valrivex;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.ServerApi;

import org.json.JSONArray;

class LoadMoreTask implements Runnable {

    final EditorScrollListener owner;
    final int position;
    final RecyclerView view;
    final int itemCount;

    LoadMoreTask(final EditorScrollListener listener,final int pos, final RecyclerView recyclerView, final int count) {
        owner = listener;
        position = pos;
        view = recyclerView;
        itemCount = count;
    }

    @Override
    public void run() {

        DiscoverTab discoverTab = owner.discoverTab;

        // totalItemsCount includes the header, so the last data item is at index position - 2.
        // Example: 22 rows means 21 items, last index 20. That item's Order value keys the next
        // page.
        JSONArray moreItems = ServerApi.fetchArrayByKey(
                discoverTab.editorItems.get(position - 2).data.optString("Order"));
        discoverTab.addEditorChoices(moreItems);
        view.post(new LoadMoreCallback(this));
    }
}
