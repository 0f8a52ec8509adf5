/*
 * Handles Yes in the unfollow dialog. It resets the profile's flags to AlreadyFollowing "no" and
 * AlreadyApproved "-1", starts UnfollowRunnable on a new thread, and hands the changed profile to
 * the callback so the follow button is redrawn before the request finishes.
 */
package com.valrivex;

import android.view.View;

import com.valrivex.core.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

class UnfollowClickListener implements View.OnClickListener {
    final JSONObject profile;
    final BaseActivity.FollowCallback callback;

    UnfollowClickListener(ProfileTab tab, JSONObject j, BaseActivity.FollowCallback cb) {
        this.profile = j;
        this.callback = cb;
    }
    @Override
    public void onClick(View view) {

        try{
            profile.put("AlreadyFollowing", "no");
            profile.put("AlreadyApproved", "-1");

            Thread t = new Thread(new UnfollowRunnable(this));
            t.start();
        }catch(JSONException e){
            e.printStackTrace();
        }
        callback.onResult(profile);
    }
}
