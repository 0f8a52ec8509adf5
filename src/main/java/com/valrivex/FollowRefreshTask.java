/*
 * Redraws the activity feed on the UI thread after FollowCallback has replaced row content.
 */
package com.valrivex;

class FollowRefreshTask implements Runnable {
    final FollowCallback callback;

    FollowRefreshTask(FollowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.feedTab.adapter.notifyDataSetChanged();
    }
}
