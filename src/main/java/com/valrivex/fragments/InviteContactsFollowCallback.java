/*
 * Takes a follow-status result for one contacts row and posts InviteContactsRefreshRunnable to the
 * main looper. The returned JSON is not stored, so the row is redrawn with its existing json.
 */
package com.valrivex.fragments;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.SettingsBaseAdapter;
import com.valrivex.core.BaseActivity;

import org.json.JSONObject;

class InviteContactsFollowCallback implements BaseActivity.FollowCallback {
    final InviteContactsFragment fragment;
    final SettingsBaseAdapter.ListItem item;

    InviteContactsFollowCallback(InviteContactsFragment inviteContactsFragment, SettingsBaseAdapter.ListItem item) {
        this.fragment = inviteContactsFragment;
        this.item = item;
    }

    @Override
    public void onResult(JSONObject result) {
        new Handler(Looper.getMainLooper()).post(new InviteContactsRefreshRunnable(this));
    }
}
