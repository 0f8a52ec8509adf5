/*
 * Shows a list of suggested people, and a tap on a row follows or unfollows that user. fetchItems
 * asks the server with -1, and fetchItemsFor passes a row's PeopleYouMayKnow_ID. filterItems
 * removes the signed-in user's own entry from each returned array. onItemClicked either shows
 * DialogScreenFragment or calls updateFollowStatus with a PeopleFollowCallback, which shifts the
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

public class PeopleFragment extends BaseUserListFragment {
    @Override
    public int getLayoutRes() {
        return R.layout.base_list_activity;
    }

    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public SettingsBaseAdapter createAdapter (Context context, Vector<SettingsBaseAdapter.ListItem> nearUsers, SettingsBaseAdapter.OnRowActionListener listener) {
        return new SelectListAdapter(context, nearUsers, listener) ;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LoginRequests.trackScreen("PeopleMore");
    }

    @Override
    public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem listItem) {
        return ServerApi.fetchArrayByKind( listItem.json.optString("PeopleYouMayKnow_ID"));
    }

    @Override
    public JSONArray fetchItems(String handle) {
        return ServerApi.fetchArrayByKind("-1");
    }

    @Override
    public void onItemClicked(final SettingsBaseAdapter.ListItem item) {

        try {
            // The follow is blocked only when sign-in method is "3", the email is unverified and
            // the user is not yet followed. AlreadyFollowing is checked last, so a missing key
            // throws only in that case, and the catch then drops the tap.
            if(AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(activity) && item.json.getString("AlreadyFollowing").equalsIgnoreCase("no")){

                FragmentManager fm = activity.getSupportFragmentManager();
                DialogScreenFragment dialogScreenFragment = new DialogScreenFragment();
                dialogScreenFragment.show(fm, "MyDialogFragment");

            }else{

                // The callback holds this fragment and item so the reply can update the row and
                // the own profile's following count.
                activity.updateFollowStatus(item.json, activity, new PeopleFollowCallback(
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
        LoginRequests.trackEvent("PeopleMore", "clickPicture", LoginRequests.buildUidPayload());

        super.onNameClicked(item);
    }

    @Override
    public void onPhotoClicked(SettingsBaseAdapter.ListItem item) {
        LoginRequests.trackEvent("PeopleMore", "clickPicture", LoginRequests.buildUidPayload());
        super.onPhotoClicked(item);
    }

    @Override
    public String getTitle() {
        return "PEOPLE YOU MAY KNOW";
    }

    // Filters user's self profile
    @Override
    public JSONArray filterItems(JSONArray rawItems) {
        // A null array from the server is passed through unchanged.
        if(rawItems == null)
            return rawItems;

        // The loop walks from the end so removing index i never shifts an entry not yet checked.
        // For [A, self, B], i=2 keeps B, i=1 removes self and i=0 keeps A.
        for (int i = rawItems.length() - 1; i >= 0; i--) {
            JSONObject currentItem = rawItems.optJSONObject(i);
            String currentItemId = currentItem.optString("Customer_ID");

            // The saved customer id is compared on every pass, so every entry that matches is
            // removed, not just the first.
            if (AppHelper.getSavedCustomerId((Context) activity).equals(currentItemId)) {
                // It is the user itself
                rawItems.remove(i);
            }
        }
        return rawItems;
    }
}
