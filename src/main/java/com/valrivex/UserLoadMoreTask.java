/*
 * Fetches the next user feed page on a background thread, then hands the rows to
 * UserFeedTab.addItems and the insert notice to the UI thread, in that order.
 */
package com.valrivex;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.ServerApi;

import org.json.JSONArray;

class UserLoadMoreTask implements Runnable {
    final UserScrollListener scrollListener;
    final int totalCount;
    final RecyclerView view;
    final int startIndex;

    UserLoadMoreTask(UserScrollListener scrollListener, int totalCount, RecyclerView view, int startIndex) {
        this.scrollListener = scrollListener;
        this.totalCount = totalCount;
        this.view = view;
        this.startIndex = startIndex;
    }

    @Override
    public void run() {
        final UserFeedTab tab = scrollListener.feedTab;
        // With totalCount 16 the cursor is the activityID in the header of items.get(14).
        String before = tab.items.get(totalCount - 2).header.optString("activityID");
        final JSONArray array = ServerApi.fetchArrayByString(before);
        // addItems runs on the UI thread here, so its own append happens at once, before the
        // insert notice posted next.
        view.post(new Runnable() {
            @Override
            public void run() {
                tab.addItems(array);
            }
        });
        view.post(new UserNotifyInsertedTask(this));
    }
}
