/*
 * Applies a follow-back result from ActivityFeedTab.followBack: it adjusts the own profile's
 * following count, swaps the updated JSON into matching rows and posts a redraw to the main
 * thread.
 */
package com.valrivex;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

class FollowCallback implements BaseActivity.FollowCallback {
    final ActivityFeedTab feedTab;
    final JSONObject original;
    final ActivitiesAdapter.ActivityItem item;

    FollowCallback(ActivityFeedTab feedTab, JSONObject original, ActivitiesAdapter.ActivityItem item) {
        this.feedTab = feedTab;
        this.original = original;
        this.item = item;
    }

    @Override
    public void onResult(JSONObject updated) {
        if (AppHelper.getOwnProfileTab() != null) {
            // A missing key reads as "", which counts as unfollowing and gives -1.
            boolean followingUpdated = updated.optString("alreadyFollowing").equals("yes");
            AppHelper.getOwnProfileTab().addFollowing(followingUpdated ? 1 : -1);
        }
        // Rows are matched by string equality with the snapshot taken before the request, so every
        // identical row is replaced.
        for (int i = 0; i < feedTab.items.size(); i++) {
            if (feedTab.items.get(i).content != null &&
                feedTab.items.get(i).content.toString().equals(original.toString())) {
                feedTab.items.get(i).content = updated;
            }
        }
        // A main-looper Handler makes the redraw run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new FollowRefreshTask(this));
    }
}
