/*
 * Runs on the main thread to redraw one followers row after its json was replaced, passing item.id
 * to notifyItemChanged as the position.
 */
package com.valrivex.fragments;

class FollowersRefreshRunnable implements Runnable {
    final FollowersFollowCallback callback;

    FollowersRefreshRunnable(FollowersFollowCallback followersFollowCallback) {
        this.callback = followersFollowCallback;
    }

    @Override
    public void run() {
        FollowersFollowCallback followersFollowCallback = this.callback;
        followersFollowCallback.fragment.adapter.notifyItemChanged(followersFollowCallback.item.id);
    }
}
