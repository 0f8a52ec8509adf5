/*
 * Applies a follow-back result from UserFeedTab.followBack: it adjusts the own profile's following
 * count, swaps the updated JSON into matching rows and posts a redraw to the main thread.
 */
package com.valrivex;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

class UserFollowCallback implements BaseActivity.FollowCallback {
    final UserFeedTab feedTab;
    final JSONObject original;
    final ActivitiesAdapter.ActivityItem item;

    UserFollowCallback(UserFeedTab feedTab, JSONObject original, ActivitiesAdapter.ActivityItem item) {
        this.feedTab = feedTab;
        this.original = original;
        this.item = item;
    }

    @Override
    public void onResult(JSONObject updated) {
        if (AppHelper.getOwnProfileTab() != null) {
            // A missing key reads as "", which is treated as not following and gives -1.
            boolean followingUpdated = updated.optString("alreadyFollowing").equals("yes");
            AppHelper.getOwnProfileTab().addFollowing(followingUpdated ? 1 : -1);
        }
        // Matched by string equality with the snapshot from before the request, so every identical
        // row is replaced.
        for (int i = 0; i < feedTab.items.size(); i++) {
            if (feedTab.items.get(i).content != null &&
                feedTab.items.get(i).content.toString().equals(original.toString())) {
                feedTab.items.get(i).content = updated;
            }
        }
        // The redraw is posted to the main looper so it runs on the UI thread.
        new Handler(Looper.getMainLooper()).post(new UserFollowRefreshTask(this));
    }
}
