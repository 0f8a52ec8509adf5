/*
 * Lists the user's Facebook friends, each row with a follow or invite button. Rows come from
 * ServerApi through fetchItems and fetchItemsFor. filterItems copies FB_PicPath and FB_Name into
 * the ProfilePicturePath and Nickname keys, and the custom adapter picks each button's icon from
 * the row's follow flags. A button tap goes to onItemClicked, which either shows
 * DialogScreenFragment or asks the activity to update follow status; FacebookFriendsFollowCallback
 * then redraws the row. When the Messenger package is enabled, a right header button and an invite
 * header view both open a share intent.
 */
package com.valrivex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.UserViewHolder;
import com.valrivex.api.ServerApi;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.RecyclerViewHeader;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsFragment extends BaseUserListFragment {
	/**
	 * Container above the list. onCreateView attaches it to recyclerView and may add the invite
	 * view to it.
	 */
	RecyclerViewHeader headerView;
	/**
	 * Transparent, so the base header setup gives the title button no logo background.
	 */
	@Override
	public int getLogoResource () { return R.color.transparent; }

	@Override
	public SettingsBaseAdapter createAdapter (Context context, Vector<SettingsBaseAdapter.ListItem> data, SettingsBaseAdapter.OnRowActionListener listener)
	{
		return new SettingsBaseAdapter (context, data, listener) {
			@Override
	        public UserViewHolder createItemViewHolder(ViewGroup parent) {
	            LayoutInflater inflater = LayoutInflater.from(context);
	            View view = inflater.inflate(R.layout.base_list_adapter, parent, false);
	            UserViewHolder holder = new UserViewHolder(view);
	            holder.button = (Button) view.findViewById(R.id.selectBtn);
	            return holder;
	        }
	
			@Override
			public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, final ListItem item)
	        {
	            final UserViewHolder userHolder = (UserViewHolder) holder;
	            userHolder.button.setTag(holder);
	            userHolder.button.setVisibility(View.VISIBLE);
	
	            // The listener is replaced on every bind, so a recycled holder always acts on the
	            // item it currently shows.
	            userHolder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { FacebookFriendsFragment.this.onItemClicked(item); }
	            });
	
	            // Follow Status for FindFriends List Item
	            Drawable d;
	
	            // A non-empty Customers_ID marks a registered user. AlreadyFollowing "yes" shows
	            // v; otherwise AlreadyApproved 0 shows likers_req and any other value shows pluse.
	            // A missing AlreadyApproved reads as 0 through optInt. Rows without that ID show
	            // likers_invited when AlreadyInvited is true, else likers_invite. Example:
	            // Customers_ID "42", AlreadyFollowing "no" and AlreadyApproved 1 give pluse.
	            if (!item.json.isNull("Customers_ID") && !item.json.optString("Customers_ID").isEmpty()) {
					if (item.json.optString("AlreadyFollowing").equals("yes"))  // followed by me, registered user
							d = activity.getApplicationContext().getResources().getDrawable(R.drawable.v);
					else {
						if (item.json.optInt("AlreadyApproved") == 0)
							d = activity.getApplicationContext().getResources().getDrawable(R.drawable.likers_req);
						else
							d = activity.getApplicationContext().getResources().getDrawable(R.drawable.pluse);
					}
	            } else {  // not a registered user
					if (item.json.optBoolean("AlreadyInvited"))
						d = activity.getApplicationContext().getResources().getDrawable(R.drawable.likers_invited);
					else
						d = activity.getApplicationContext().getResources().getDrawable(R.drawable.likers_invite);
	            }
	
	            // The chosen icon goes in the top drawable slot, above the button text.
	            userHolder.button.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
	        }
		};
	}

	@Override
	public JSONArray fetchItems(String token) { return ServerApi.fetchArrayByToken("-1"); }

	@Override
	public void onItemClicked(final SettingsBaseAdapter.ListItem item) {
	    try {
	    	// Sign-in method "3", no email-verified flag and a row not yet followed open
	    	// DialogScreenFragment; every other case updates follow status. getString runs only
	    	// when the email is unverified. If AlreadyFollowing is then missing, it throws and the
	    	// tap is only logged.
	    	if ( AppHelper.getSignInMethod().equals("3") ) {
	        	if (!AppHelper.isEmailVerified(activity) 
	        			&& item.json.getString("AlreadyFollowing").equalsIgnoreCase("no")) {
	        		FragmentManager fm = activity.getSupportFragmentManager();
	        		DialogScreenFragment editNameDialog = new DialogScreenFragment();
				    editNameDialog.show(fm, "MyDialogFragment");
				    
	        	} else {
	        		activity.updateFollowStatus(item.json, activity, new FacebookFriendsFollowCallback(this, item));
	        	}
	    	} else {
		        activity.updateFollowStatus(item.json, activity, new FacebookFriendsFollowCallback(this, item));
			}
	
	    } catch (JSONException e) { e.printStackTrace(); }
	}

	@Override
	public JSONArray filterItems (JSONArray items)
	{
		// A null array is returned unchanged.
		if (items == null) return items;

		// Each row gets ProfilePicturePath and Nickname copied from FB_PicPath and FB_Name. A
		// missing source key becomes an empty string through optString.
		for (int i=items.length()-1; i>=0; --i) {
			JSONObject json = items.optJSONObject(i);
			try { 
				json.put("ProfilePicturePath", json.optString("FB_PicPath")); 
				json.put("Nickname", json.optString("FB_Name")); 
				items.put (i, json);
			} 
			catch (JSONException e) 
			{ e.printStackTrace(); }
		}

		return items;
	}

	@Override
	public String getTitle() { return "FIND FACEBOOK FRIENDS"; }
	
	@Override
	public void onNameClicked(SettingsBaseAdapter.ListItem item) {
		// Records the tap under the FindFacebookFriends category before the base handling runs.
		LoginRequests.trackEvent("FindFacebookFriends", "clickUserName", LoginRequests.buildUidPayload());
		super.onNameClicked(item);		
	}
	
	@Override
	public void onPhotoClicked(SettingsBaseAdapter.ListItem item) {
		LoginRequests.trackEvent("FindFacebookFriends", "clickPicture", LoginRequests.buildUidPayload());
		super.onPhotoClicked(item);
	}

	@Override
	public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem item)
	{
		// Requests rows relative to the given item, keyed by its FacebookFriends_ID. A missing key
		// sends an empty string.
		return ServerApi.fetchArrayByToken(item.json.optString("FacebookFriends_ID"));
	}
	
	@Override
	public void setupHeaderButtons() {
		super.setupHeaderButtons();

		// Shows the right button only when the Messenger package is enabled; otherwise it keeps
		// whatever state the base setup left it in.
		if (ValriVexUtils.isPackageEnabled("com.facebook.orca")) {
			rightButton.setImageResource(R.drawable.find_friends_icon);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareOnMessenger();
				}
			});
		}
	}

	@Override
	public int getLayoutRes() {
		return R.layout.base_list_activity;
	}

	@Override
	public String getEmptyMessage() {
		return "Unfortunately we were unable to find any of your Facebook contacts.";
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logs the find-friends analytics event and the screen view once each time the fragment is
		// created.
		AnalyticsEvents.logFindFriends("fb");
		LoginRequests.trackScreen("FindFacebookFriends");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Must come after super, which inflates the layout from getLayoutRes and sets
		// recyclerView. That layout has to contain R.id.header.
		headerView = view.findViewById(R.id.header);
		headerView.attachTo(recyclerView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Uses the same package check as the header button, so the invite header appears only when
		// sharing can target that package.
		if (ValriVexUtils.isPackageEnabled("com.facebook.orca")) headerView.addView(createInviteHeaderView(), params);
		return view;
	}

	public View createInviteHeaderView()
	{
		// create an invite friends header
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated without a parent; the caller supplies layout params through addView.
		View view = inflater.inflate(R.layout.invite_facebook_header, null, false);
		Button button = view.findViewById(R.id.inviteBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareOnMessenger();
			}
		});
		return view;
	}

	/**
	 * Sends a plain-text ACTION_SEND limited to the Messenger package, with the user's nickname in
	 * the message. If no activity can handle it, ActivityNotFoundException is caught and a dialog
	 * is shown instead.
	 */
	public void shareOnMessenger()
	{
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, "Hi there! Join your friend, " + AppHelper.getNickname() + " on Voxly. Come listen to their voice posts! \n\nJoin now: http://join.example/app");
			intent.setType("text/plain");
			intent.setPackage("com.facebook.orca");
			activity.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			activity.ShowSimpleDialog("", "Messenger is not installed on your device");
		}
	}
}
