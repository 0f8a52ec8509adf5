/*
 * Runs on the main thread to redraw the one Facebook-friends row whose follow status changed. It
 * passes the item's id to notifyItemChanged as the adapter position.
 */
package com.valrivex.fragments;

class FacebookFriendsRefreshRunnable implements Runnable {
    final FacebookFriendsFollowCallback callback;

    FacebookFriendsRefreshRunnable(FacebookFriendsFollowCallback facebookFriendsFollowCallback) {
        this.callback = facebookFriendsFollowCallback;
    }

    @Override
    public void run() {
        FacebookFriendsFollowCallback facebookFriendsFollowCallback = this.callback;
        facebookFriendsFollowCallback.fragment.adapter.notifyItemChanged(facebookFriendsFollowCallback.item.id);
    }
}
