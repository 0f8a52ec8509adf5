/*
 * Applies a follow-status result to one followers row by replacing the item's json with the
 * returned object. It then posts FollowersRefreshRunnable to the main looper so the row is redrawn
 * on the UI thread.
 */
package com.valrivex.fragments;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.SettingsBaseAdapter;
import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

class FollowersFollowCallback implements BaseActivity.FollowCallback {
    final FollowersFragment fragment;
    final SettingsBaseAdapter.ListItem item;

    FollowersFollowCallback(FollowersFragment followersFragment, SettingsBaseAdapter.ListItem item) {
        this.fragment = followersFragment;
        this.item = item;
    }

    @Override
    public void onResult(JSONObject result) {
        SettingsBaseAdapter.ListItem listItem = this.item;
        listItem.json = result;
        new Handler(Looper.getMainLooper()).post(new FollowersRefreshRunnable(this));
    }
}
