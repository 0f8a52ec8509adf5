/*
 * Shows a list of popular profiles, and a tap on a row follows or unfollows that user. fetchItems
 * asks the server with -1, and fetchItemsFor passes a row's PopularPeople_ID. filterItems removes
 * the signed-in user's own entry from each returned array. onItemClicked either shows
 * DialogScreenFragment or calls updateFollowStatus with a TrendingFollowCallback, which shifts the
 * own following count and redraws the row.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.SelectListAdapter;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.api.ServerApi;
import com.valrivex.utils.LoginRequests;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends BaseUserListFragment {
    @Override
    public int getLayoutRes() {
        return R.layout.base_list_activity;
    }

    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public SettingsBaseAdapter createAdapter(Context context, Vector<SettingsBaseAdapter.ListItem> nearUsers, SettingsBaseAdapter.OnRowActionListener listener) {
        return new SelectListAdapter(context, nearUsers, listener) ;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LoginRequests.trackScreen("PopularMore");
    }

    @Override
    public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem listItem) {
        return ServerApi.fetchArrayByLabel(listItem.json.optString("PopularPeople_ID"));
    }

    @Override
    public JSONArray fetchItems(String handle) {
        return ServerApi.fetchArrayByLabel("-1");
    }

    @Override
    public void onItemClicked(final SettingsBaseAdapter.ListItem item) {
        try {
            // The follow is blocked only for sign-in method "3" with an unverified email and a
            // user not yet followed. AlreadyFollowing is read last, so a missing key throws only
            // then, and the catch leaves the tap without effect.
            if(AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(activity) && item.json.getString("AlreadyFollowing").equalsIgnoreCase("no")){

                FragmentManager fm = activity.getSupportFragmentManager();
                DialogScreenFragment dialogScreenFragment = new DialogScreenFragment();
                dialogScreenFragment.show(fm, "MyDialogFragment");

            }else{
                // The callback keeps this fragment and item so the reply can be written back and
                // the row refreshed.
                activity.updateFollowStatus(item.json, activity, new TrendingFollowCallback(
                        this, item));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNameClicked(SettingsBaseAdapter.ListItem item) {
        // Name taps log the same "clickPicture" event as photo taps, and then the base class
        // handles the tap.
        LoginRequests.trackEvent("PopularMore", "clickPicture", LoginRequests.buildUidPayload());

        super.onNameClicked(item);
    }

    @Override
    public void onPhotoClicked(SettingsBaseAdapter.ListItem item) {
        LoginRequests.trackEvent("PopularMore", "clickPicture", LoginRequests.buildUidPayload());

        super.onPhotoClicked(item);
    }

    @Override
    public String getTitle() {
        return "Trending Profiles";
    }

    // Filters user's self profile
    @Override
    public JSONArray filterItems(JSONArray rawItems) {
        // A null array from the server is returned as it is.
        if(rawItems == null)
            return rawItems;

        // The loop runs from the last index down, so removing entry i never shifts an entry still
        // to be checked. For [self, A], i=1 keeps A and i=0 removes self.
        for (int i = rawItems.length() - 1; i >= 0; i--) {
            JSONObject currentItem = rawItems.optJSONObject(i);
            String currentItemId = currentItem.optString("Customer_ID");

            // Every entry whose Customer_ID equals the saved customer id is removed, including
            // duplicates.
            if (AppHelper.getSavedCustomerId((Context) activity).equals(currentItemId)) {
                // It is the user itself
                rawItems.remove(i);
            }
        }
        return rawItems;
    }
}
