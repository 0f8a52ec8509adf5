/*
 * Receives a follow-toggle result for a trending row and shifts the own profile's following count,
 * when that tab exists. It then stores the returned JSON on the item and posts a
 * TrendingRefreshTask to redraw the row on the main thread.
 */
package com.valrivex.fragments;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.AppHelper;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

class TrendingFollowCallback implements BaseActivity.FollowCallback {
    final TrendingFragment fragment;
    final SettingsBaseAdapter.ListItem item;

    TrendingFollowCallback(TrendingFragment fragment, SettingsBaseAdapter.ListItem item){
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onResult(final JSONObject json) {

        if (AppHelper.getOwnProfileTab() != null) {
            // AlreadyFollowing of "yes" in the reply counts as a follow and adds 1. Any other
            // value, or no value, subtracts 1, so "no" gives -1.
            int followeeCountChange = json.optString("AlreadyFollowing").equals("yes") ? 1 : -1;
            AppHelper.getOwnProfileTab().addFollowing(followeeCountChange);
        }

        // The item is updated even without an own profile tab. Only the count change is skipped then.
        item.json = json;
        // Posting to the main looper keeps the adapter call on the UI thread, whatever thread the
        // result arrives on.
        new Handler(Looper.getMainLooper()).post(new TrendingRefreshTask(this));

    }
}
