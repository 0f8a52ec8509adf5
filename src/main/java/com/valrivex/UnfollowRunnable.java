/*
 * Sends the unfollow for the profile's Customers_ID through ServerApi.sendRequestById, then, when
 * an own-profile tab is registered, lowers its following count by one.
 */
package com.valrivex;

import com.valrivex.api.ServerApi;

class UnfollowRunnable implements Runnable {
    final UnfollowClickListener unfollowClickListener;

    UnfollowRunnable(UnfollowClickListener follow) {
        unfollowClickListener = follow;
    }

    public void run() {
        ServerApi.sendRequestById(unfollowClickListener.profile.optString("Customers_ID"));

        if (AppHelper.getOwnProfileTab() != null)
            AppHelper.getOwnProfileTab().addFollowing(-1);

    }
}
