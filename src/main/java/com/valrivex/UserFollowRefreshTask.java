/*
 * Redraws the user feed on the UI thread after UserFollowCallback has replaced row content.
 */
package com.valrivex;

class UserFollowRefreshTask implements Runnable {
    final UserFollowCallback callback;

    UserFollowRefreshTask(UserFollowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.feedTab.adapter.notifyDataSetChanged();
    }
}
