/*
 * Cancels a pending follow request once the user confirms. On click it sets the profile's
 * AlreadyApproved to "-1", sends the cancellation for Customers_ID on a new thread through
 * CancelRequestRunnable, and then hands the changed profile to the callback so the follow button
 * can be redrawn.
 */
package com.valrivex;

import android.view.View;

import com.valrivex.core.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

class CancelRequestClickListener implements View.OnClickListener {
    final JSONObject profile;
    final BaseActivity.FollowCallback callback;

    CancelRequestClickListener(ProfileTab tab, JSONObject j, BaseActivity.FollowCallback cb) {
        this.profile = j;
        this.callback = cb;
    }
    @Override
    public void onClick(View view) {
        try{
            profile.put("AlreadyApproved", "-1");
            Thread t = new Thread(new CancelRequestRunnable(this));
            t.start();
        }catch(JSONException e){
            e.printStackTrace();
        }
        callback.onResult(profile);
    }
}
