/*
 * Receives a follow-toggle result for a row of the likes list and stores the returned JSON on that
 * row's item. It then posts a LikesRefreshTask so the row is redrawn on the main thread, unlike
 * the people and trending callbacks, which also change a following count.
 */
package com.valrivex.fragments;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.SettingsBaseAdapter;
import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

class LikesFollowCallback implements BaseActivity.FollowCallback{
    final LikesFragment fragment;
    final SettingsBaseAdapter.ListItem item;

    LikesFollowCallback(LikesFragment fragment, SettingsBaseAdapter.ListItem item){
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onResult(final JSONObject json) {
        item.json = json;

        // Posting to the main looper keeps the adapter call on the UI thread, whatever thread
        // onResult runs on.
        new Handler(Looper.getMainLooper()).post(new LikesRefreshTask(this));

    }
}
