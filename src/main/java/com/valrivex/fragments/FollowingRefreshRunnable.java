/*
 * Runs on the main thread to redraw one following row after its json was replaced, passing item.id
 * to notifyItemChanged as the position.
 */
package com.valrivex.fragments;

class FollowingRefreshRunnable implements Runnable {
    final FollowingFollowCallback callback;

    FollowingRefreshRunnable(FollowingFollowCallback followingFollowCallback) {
        this.callback = followingFollowCallback;
    }

    @Override
    public void run() {
        FollowingFollowCallback followingFollowCallback = this.callback;
        followingFollowCallback.fragment.adapter.notifyItemChanged(followingFollowCallback.item.id);
    }
}
