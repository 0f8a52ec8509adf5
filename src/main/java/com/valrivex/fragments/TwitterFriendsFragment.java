/*
 * Lists the user's Twitter contacts on top of the paged user list. Each row gets a button whose
 * label and icon follow the row's JSON: Invite or Invited for contacts without a Customers_ID, and
 * Following, Requested or Follow for those with one. filterItems copies the Twitter picture and
 * name into ProfilePicturePath and Nickname before rows are built. A button tap goes through
 * AppHelper.followOrInvite and also sends a Twitter invitation on its own thread. Name and photo
 * taps only record analytics events, and paging is keyed by the reference row's TwitterFriends_ID.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.UserViewHolder;
import com.valrivex.api.ServerApi;
import com.valrivex.core.TwitterAPI;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.LoginRequests;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFriendsFragment extends BaseUserListFragment {
	
	/**
	 * Sends the invitation on a new thread so that the tap handler returns at once.
	 */
	private void sendTwitterInvite(final String twitterScreenName) {
		new Thread (new Runnable() {
			public void run() {
				TwitterAPI.sendInvitation(twitterScreenName, activity);
			}
		}).start();
	}

	@Override
	public int getLogoResource() {
		return R.color.transparent;
	}


	@Override
	public SettingsBaseAdapter createAdapter(Context context, Vector<SettingsBaseAdapter.ListItem> items, SettingsBaseAdapter.OnRowActionListener rowActionListener) {
		return new SettingsBaseAdapter(context, items, rowActionListener) {
			
			@Override
			public void bindItemViewHolder(final RecyclerView.ViewHolder d, int position, final SettingsBaseAdapter.ListItem item) {
				UserViewHolder baseView = (UserViewHolder)d;
				baseView.button.setTag(d);
				baseView.button.setVisibility(View.VISIBLE);
				baseView.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TwitterFriendsFragment.this.onItemClicked(item);
					}
				});
				// A row with a missing, null or empty Customers_ID shows an invite state; any
				// other row shows a follow state.
				if (item.json.isNull("Customers_ID") || (item.json.optString("Customers_ID").isEmpty())) {
					if (item.json.optBoolean("AlreadyInvited")) {
						Drawable tickLable = activity.getApplicationContext().getResources().getDrawable(R.drawable.profile_req);
						baseView.button.setCompoundDrawablesWithIntrinsicBounds(null, tickLable, null, null);
						baseView.button.setText("Invited");
					} else {
						Drawable tickLable = activity.getApplicationContext().getResources().getDrawable(R.drawable.likers_invite);
						baseView.button.setCompoundDrawablesWithIntrinsicBounds(null, tickLable, null, null);
						baseView.button.setText("Invite");
					}
				} else {
					if (item.json.optString("AlreadyFollowing").equals("yes")) {
						Drawable tickLable = activity.getApplicationContext().getResources().getDrawable(R.drawable.profile_following);
						baseView.button.setCompoundDrawablesWithIntrinsicBounds(null, tickLable, null, null);
						baseView.button.setText("Following");
					} else if (item.json.optInt("AlreadyApproved") == 0) {
						Drawable tickLable = activity.getApplicationContext().getResources().getDrawable(R.drawable.profile_req);
						baseView.button.setCompoundDrawablesWithIntrinsicBounds(null, tickLable, null, null);
						baseView.button.setText("Requested");
					} else {
						Drawable tickLable = activity.getApplicationContext().getResources().getDrawable(R.drawable.pluse);
						baseView.button.setCompoundDrawablesWithIntrinsicBounds(null, tickLable, null, null);
						baseView.button.setText("Follow");
					}
				}
			}
			
			@Override
			public UserViewHolder createItemViewHolder(ViewGroup parent) {
				View v = LayoutInflater.from(context)
						.inflate(R.layout.base_list_adapter,
								parent, false);
				UserViewHolder baseView = new UserViewHolder(v);
				baseView.button = (Button)v.findViewById(R.id.selectBtn);
				return baseView;
			}
		};
	}
	
	@Override
	public JSONArray fetchItems(String id) {
		// The id from the intent is not used; the first page is always fetched with "-1".
		return ServerApi.fetchArrayByName("-1");
	}

	@Override
	public void onItemClicked(final SettingsBaseAdapter.ListItem item) {
		// The invitation is sent whatever followOrInvite returns; only a non-zero result triggers
		// a redraw through onDataLoaded2.
		int i = AppHelper.followOrInvite(activity, item.json, "AlreadyInvited", "2", item.json.optString("Twitter_ScreenName"));
		sendTwitterInvite(item.json.optString(("Twitter_ScreenName")));
		if (i != 0) {
			onDataLoaded2();
		}
	}

	@Override
	public JSONArray filterItems(JSONArray arr) {
		if(arr==null) {
			return arr;
		}
		// Copies the Twitter picture path and name into ProfilePicturePath and Nickname on each
		// object and writes it back at the same index.
		for(int i=arr.length()-1; i>=0; --i) {
			JSONObject json = arr.optJSONObject(i);
			try{
				json.put("ProfilePicturePath", json.optString("Twitter_PicPath"));
				json.put("Nickname", json.optString("Twitter_Name"));
				arr.put(i, json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arr;
	}

	@Override
	public String getTitle() {
		return "FIND TWITTER FRIENDS";
	}

	@Override
	public void onNameClicked(SettingsBaseAdapter.ListItem sli) {
		LoginRequests.trackEvent("FindTwitterFriends","clickUserName", LoginRequests.buildUidPayload());
	}

	@Override
	public void onPhotoClicked(SettingsBaseAdapter.ListItem sli) {
		LoginRequests.trackEvent("FindTwitterFriends","clickPicture", LoginRequests.buildUidPayload());
	}

	@Override
	public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem sli) {
		// The next page is requested by the reference row's TwitterFriends_ID.
		return ServerApi.fetchArrayByName(sli.json.optString("TwitterFriends_ID"));
	}

	@Override
	public int getLayoutRes() {
		return R.layout.base_list_activity;
	}

	@Override
	public String getEmptyMessage() {
		return "Unfortunately we were unable to find any of your Twitter contacts.";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each creation logs a find-friends event tagged tw and a screen view.
		AnalyticsEvents.logFindFriends("tw");
		LoginRequests.trackScreen("FindTwitterFriends");
	}
	
}
