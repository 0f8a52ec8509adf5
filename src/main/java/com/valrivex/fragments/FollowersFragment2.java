/*
 * Lists follower entries that the user can accept or decline. onCreateView attaches an adapter,
 * fetches the list on a background thread while showing a wait indicator, and appends each entry;
 * each avatar then downloads on its own thread. Accept or decline removes the entry locally, marks
 * the profile changed, and sends the decision on a background thread. All list changes reach the
 * adapter through refresh, which hands it a clone of followers on the UI thread. getLayoutId,
 * createAdapter, fetchFollowers and prepareArray are public hooks that a subclass can override.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrivex.AppHelper;
import com.valrivex.FollowersAdapter;
import com.valrivex.R;
import com.valrivex.api.ApiUtils;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.logging.Logger;
import com.valrivex.utils.ValriVexUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersFragment2 extends BaseHeaderFragment  implements FollowersAdapter.FollowActionListener {

	private FollowersAdapter adapter;
	private ListView listView;
	public static String ID_EXTRA_KEY = "ID";
	/**
	 * Master list, changed from background threads (addFollowers) and from the UI thread
	 * (onAccept, onDecline); the adapter only ever receives clones of it.
	 */
	protected Vector<FollowersAdapter.Follower> followers = new Vector();

	@Override
	public int getLogoResource() {
		return R.color.transparent;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		View mainview = inflater.inflate(getLayoutId(), container, false);
		listView = (ListView) mainview.findViewById(R.id.listView);
		adapter = createAdapter(activity, followers, this);

		listView.setAdapter(adapter);

		final String customerId = activity.getIntent().getStringExtra(ID_EXTRA_KEY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				activity.showWait();
				addFollowers(fetchFollowers(customerId));
				activity.hideWait();
			}
		}).start();

		// Shows the still-empty list at once; the fetch thread refreshes again once entries
		// arrive.
		refresh();

		return mainview;
	}

	/**
	 * The downloaded bitmap is written into the given follower, and the list is then refreshed.
	 */
	private void loadAvatar(final FollowersAdapter.Follower follower, final String picPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap avatar = ValriVexUtils.decodeBitmap(ApiUtils.sendRequest(picPath));
				follower.setAvatar(avatar);
				refresh();
			}
		}).start();
	}

	public int getLayoutId() {
		return R.layout.new_followers_activity;
	}

	public FollowersAdapter createAdapter(Context context, Vector<FollowersAdapter.Follower> data, FollowersFragment2 listener) {
		return new FollowersAdapter(context, data, listener);
	}

	public JSONArray fetchFollowers(String customerId) {
		return ServerApi.fetchArrayById("-1");
	}

	public void addFollowers(JSONArray jsonArray) {
		// A null result adds nothing and triggers no refresh.
		if (jsonArray == null) return;
		// The returned array is not used, so an override of prepareArray has an effect only by
		// changing the array it is given.
		prepareArray(jsonArray);

		// Ids continue from the current size, so entries from a later call do not reuse earlier
		// ids.
		int ind = this.followers.size();
		for (int i = 0; i < jsonArray.length(); i++ ) {
			try {
				JSONObject obj = jsonArray.optJSONObject(i);
				FollowersAdapter.Follower follower = adapter.new Follower(ind, obj);
				this.followers.add(follower);
				loadAvatar(follower, obj.optString("ProfilePicturePath"));
				ind++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		refresh();
	}

	public JSONArray prepareArray(JSONArray jsonArray) {
		return jsonArray;
	}

	@Override
	public void onAccept(FollowersAdapter.Follower follower) {
		// The id is read before the entry is removed; "1" is sent for accept and "0" for decline.
		final String customer = follower.data.optString("FollowingCustomer_ID");
		followers.remove(follower);
		AppHelper.markProfileChanged(true);
		refresh();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerApi.fetchArrayByPair(customer, "1");
			}
		}).start();
	}

	@Override
	public void onDecline(FollowersAdapter.Follower follower) {
		final String customer = follower.data.optString("FollowingCustomer_ID");
		followers.remove(follower);
		AppHelper.markProfileChanged(true);
		refresh();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerApi.fetchArrayByPair(customer, "0");
			}
		}).start();
	}

	@Override
	public String getTitle() {
		return "FOLLOWERS";
	}

	public void refresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Passes a snapshot so the adapter's list is not the one background threads
					// keep changing.
					adapter.setFollowers((Vector<FollowersAdapter.Follower>) followers.clone());
					adapter.notifyDataSetChanged();
				}
				catch (Exception e) {
					Logger.getInstance().log("IVRList::refresh " + e.getMessage());
					CrashReporter.logException(e);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reloads the user feed tab when the screen is destroyed, so changes made here show there.
		AppHelper.getUserFeedTab().reload();
	}
}
