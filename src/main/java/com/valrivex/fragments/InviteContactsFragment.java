/*
 * Lists the device contacts matched by the server, with follow actions on each row. fetchItems
 * sends the JSON from ContactsJson.getContactsJson with "-1". filterItems copies Name into
 * Nickname and drops the signed-in user's row. Taps pass the same sign-in and email check as the
 * other user lists before follow status is updated, and InviteContactsFollowCallback redraws the
 * row afterwards. isRefreshEnabled returns false for this list.
 */
package com.valrivex.fragments;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.SelectListAdapter;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ContactsJson;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactsFragment extends BaseUserListFragment {

    @Override
    public int getLogoResource() { return R.color.transparent; }

    @Override
    public SettingsBaseAdapter createAdapter(Context context, Vector<SettingsBaseAdapter.ListItem> data, SettingsBaseAdapter.OnRowActionListener listener) {
        return new SelectListAdapter(context, data, listener);
    }

    @Override
    public JSONArray fetchItems(String token) {
        return ServerApi.fetchArrayWithPair(ContactsJson.getContactsJson(activity), "-1");
    }

    @Override
    public void onItemClicked(SettingsBaseAdapter.ListItem item) {
        try { 
        	// With sign-in method "3" and no email-verified flag, tapping someone not yet followed opens
        	// DialogScreenFragment instead of changing follow status. All other cases update the
        	// status at once. A missing AlreadyFollowing makes getString throw, and the tap is
        	// then dropped.
        	if ( AppHelper.getSignInMethod().equals("3") ) {
            	if (!AppHelper.isEmailVerified(activity) 
            			&& item.json.getString("AlreadyFollowing").equalsIgnoreCase("no")) {
            		FragmentManager fm = activity.getSupportFragmentManager();
            		DialogScreenFragment editNameDialog = new DialogScreenFragment();
    			    editNameDialog.show(fm, "MyDialogFragment");
    			    
            	} else {
            		activity.updateFollowStatus(item.json, activity, new InviteContactsFollowCallback(this, item));
            	}
        	} else {
	            activity.updateFollowStatus(item.json, activity, new InviteContactsFollowCallback(this, item));
        	}
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Overrides the base hook to false for this list.
     */
    @Override
    protected boolean isRefreshEnabled() { return false; }

    @Override
    public JSONArray filterItems (JSONArray items)
    {
		// A null array is returned unchanged.
		if (items == null) return items;

		// Walks backwards so removals do not shift rows not yet visited. Each row is given
		// Nickname first; the user's own row is then removed even though it was just rewritten. A
		// missing Name gives an empty Nickname.
		for (int i=items.length()-1; i>=0; --i) {
			JSONObject json = items.optJSONObject(i);
			try {
				json.put("Nickname", json.optString("Name"));
				items.put (i, json);
				if (AppHelper.getSavedCustomerId(activity).equals(json.optString("Customer_ID"))) {
					items.remove(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return items;
    }

    @Override
    public String getTitle() { return "Invite contacts"; }

	@Override
	public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem item)
	{
		// Sends an empty first argument, where fetchItems sends the contacts JSON.
		return ServerApi.fetchArrayWithPair("", item.json.optString("Contacts_ID"));
	}

	@Override
	public int getLayoutRes()
	{
		return R.layout.base_list_activity;
	}

	@Override
	public String getEmptyMessage()
	{
		return "No friends have been found. Invite your friends now!";
	}
}
