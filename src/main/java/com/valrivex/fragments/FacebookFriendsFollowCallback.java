/*
 * Takes the result of a follow-status update for one Facebook-friends row and posts a
 * FacebookFriendsRefreshRunnable to the main looper, so the row is redrawn on the UI thread. The
 * returned JSON is not stored, and the row keeps its existing json.
 */
package com.valrivex.fragments;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.SettingsBaseAdapter;
import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

class FacebookFriendsFollowCallback implements BaseActivity.FollowCallback {
    final FacebookFriendsFragment fragment;
    final SettingsBaseAdapter.ListItem item;

    FacebookFriendsFollowCallback(FacebookFriendsFragment facebookFriendsFragment, SettingsBaseAdapter.ListItem item) {
        this.fragment = facebookFriendsFragment;
        this.item = item;
    }

    @Override
    public void onResult(JSONObject result) {
        new Handler(Looper.getMainLooper()).post(new FacebookFriendsRefreshRunnable(this));
    }
}
