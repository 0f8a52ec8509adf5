package com.valrivex.fragments;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.AppHelper;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

/**
 * Runs after a follow toggle from PeopleFragment.
 */
class PeopleFollowCallback implements BaseActivity.FollowCallback {
    final PeopleFragment fragment;
    final SettingsBaseAdapter.ListItem item;

    PeopleFollowCallback(PeopleFragment fragment, SettingsBaseAdapter.ListItem item){
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onResult(final JSONObject json) {
        // Follow or unfollow happened; adjust the following count accordingly

        if (AppHelper.getOwnProfileTab() != null) {
            // "yes" in the reply means a follow, giving +1. Any other value, including a missing
            // key, counts as an unfollow, giving -1.
            int followeeCountChange = json.optString("AlreadyFollowing").equals("yes") ? 1 : -1;
            AppHelper.getOwnProfileTab().addFollowing(followeeCountChange);
        }

        // The item is updated even when there is no own profile tab. Only the count change is skipped
        // then.
        item.json = json;
        new Handler(Looper.getMainLooper()).post(new PeopleRefreshTask(this));

    }
}
