/*
 * Shows a followers list in SelectListAdapter rows, loaded through ServerApi.fetchArrayByNamePair.
 * fetchItems sends the token with "-1", and fetchItemsFor sends the intent's idExtraKey value with
 * the item's FollowingFollowed_ID. filterItems drops the signed-in user's own row. Row taps change
 * follow status through the activity, and FollowersFollowCallback stores the returned json and
 * redraws the row.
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

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersFragment extends BaseUserListFragment {

	@Override
	public int getLogoResource() {
		// Transparent, so the title button gets no logo background.
		return R.color.transparent;
	}

	@Override
	public
	SettingsBaseAdapter createAdapter(Context context, Vector<SettingsBaseAdapter.ListItem> data, SettingsBaseAdapter.OnRowActionListener listener) {
		return new SelectListAdapter(context, data, listener);
	}

	@Override
	public JSONArray fetchItems(String token) {
		return ServerApi.fetchArrayByNamePair(token, "-1");
	}

	@Override
	public
	void onItemClicked(final SettingsBaseAdapter.ListItem item) {
	    try {
	    	// With sign-in method "3" and no email-verified flag, tapping someone not yet followed opens
	    	// DialogScreenFragment. Every other case updates the follow status directly.
	    	if ( AppHelper.getSignInMethod().equals("3") ) {
	        	// getString runs only when the email is unverified. If AlreadyFollowing is then
	        	// missing, it throws and the tap is only logged.
	        	if (!AppHelper.isEmailVerified(activity) 
	        			&& item.json.getString("AlreadyFollowing").equalsIgnoreCase("no")) {
	        		FragmentManager fm = activity.getSupportFragmentManager();
	        		DialogScreenFragment editNameDialog = new DialogScreenFragment();
				    editNameDialog.show(fm, "MyDialogFragment");
				    
	        	} else {
	        		activity.updateFollowStatus(item.json, activity, new FollowersFollowCallback(this, item));
	        	}
	    	} else {
		        activity.updateFollowStatus(item.json, activity, new FollowersFollowCallback(this, item));
			}
	
	    } catch (JSONException e) { e.printStackTrace(); }
	}

	@Override
	public JSONArray filterItems (JSONArray items) {
		// A null array is returned unchanged.
		if (items == null)
			return items;

		// Walks backwards so that removing index i does not shift rows not yet checked; removing
		// index 3 of 5 leaves 0 to 2 in place. Rows without Customer_ID compare as an empty
		// string.
		for (int i=items.length()-1; i>=0; --i) {
			JSONObject json = items.optJSONObject(i);
			if (AppHelper.getSavedCustomerId(activity).equals(json.optString("Customer_ID"))) {
				items.remove(i);
			}
		}

		return items;
	}

	@Override
	public String getTitle() { return "FOLLOWERS"; }
	
	@Override
	public void onNameClicked(SettingsBaseAdapter.ListItem item) {
		super.onNameClicked(item);
	}
	
	@Override
	public void onPhotoClicked(SettingsBaseAdapter.ListItem item) {
		super.onPhotoClicked(item);
	}

	@Override
	public
	JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem item) {
		// The first value comes from the host activity's intent; getStringExtra gives null when
		// the extra is absent.
		return ServerApi.fetchArrayByNamePair(activity.getIntent().getStringExtra(idExtraKey), item.json.optString("FollowingFollowed_ID"));
	}

	@Override
	public
	int getLayoutRes() {
		return R.layout.base_list_activity;
	}

	@Override
	public
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
