/*
 * Loads user-scoped activity rows into a RecyclerView with the same row actions as
 * ActivityFeedTab, but keyed by each row's uid, fetched through fetchArrayByString and registered
 * with AppHelper. While parsing it also works out where a divider goes: lastType carries the
 * previous row's activityType_ID across pages, firstRelevantIndex records the first row after a
 * run of relevant types, and reload resets both. Paging runs through UserScrollListener,
 * UserLoadMoreTask and UserNotifyInsertedTask. The loading flag set by startRefresh and cleared in
 * updateEmptyState drops refreshes while a fetch runs.
 */
package com.valrivex;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ActionBarHost;
import com.valrivex.core.ApplicationBase;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.ScreenController;
import com.valrivex.fragments.FeedFragment;
import com.valrivex.fragments.FollowersFragment;
import com.valrivex.fragments.FollowersFragment2;
import com.valrivex.fragments.FollowingFragment;
import com.valrivex.fragments.LikesFragment;
import com.valrivex.utils.EndlessScrollListener;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedTab implements ScreenController, ActionBarHost, ActivitiesAdapter.ActivityActionListener {
	public ImageButton actionButton;
	private BaseActivity activity;
	private ActionBarHost host;
	LinearLayout emptyView;
	SwipeRefreshLayout swipeRefresh;
	LinearLayoutManager layoutManager;
	RecyclerView recyclerView;
	ActivitiesAdapter adapter = null;
	Vector<ActivitiesAdapter.ActivityItem> items;
	EndlessScrollListener scrollListener;
	/**
	 * Type of the last parsed row; after reload it is 0, which is not a relevant type.
	 */
	private int lastType;
	private boolean created = false;

	protected boolean loading = false;

	protected View.OnClickListener refreshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startRefresh();
		}

	};

	public UserFeedTab() {
		super();
		items = new Vector<ActivitiesAdapter.ActivityItem>();

	}

	/**
	 * Returns true only for types 24, 23, 1 and 2.
	 */
	private boolean isRelevantType(int type ){
		boolean relevant = false;

		switch(type) {
		case 24:
			relevant = true;

			break;
		case 23:
			relevant = true;

		case 1:
			relevant = true;

			break;
		case 2:
			relevant = true;

		}
		return relevant;
	}
	/**
	 * Button taps and swipes both come here; a request made while a fetch is pending is ignored.
	 */
	private void startRefresh() {
		if (loading)
			return;
		loading = true;
		reload();
	}

	private void bindRefreshButton() {
		// The host's back button is reused as the refresh trigger; nothing is bound when the host
		// returns null.
		actionButton = host.getBackButton(); 
		if (actionButton != null) {
			actionButton.setOnClickListener(refreshClickListener);
		}

	}
	/**
	 * Stays -1 until addItems sees a non-relevant row right after a relevant one; it is set at
	 * most once between reloads.
	 */
	int firstRelevantIndex = -1;
	@Override
	public int getDividerIndex() {
		return firstRelevantIndex;
	}

	/**
	 * Callers pass items.indexOf(item), which is -1 for a row already gone and makes Vector.remove
	 * throw. The range-changed call rebinds the rows that moved up one position.
	 */
	public void removeItem(int position) {

		items.remove(position);
		adapter.notifyItemRemoved(position);
		adapter.notifyItemRangeChanged(position, items.size());
	}

	@Override
	public void setScreen(ActionBarHost host) {
		created = true;
		this.activity = host.getBaseActivity();
		this.host = host;
		// Registered again each time setScreen runs.
		AppHelper.setUserFeedTab(this);
		adapter = new ActivitiesAdapter(activity, items, this); 
		recyclerView = (RecyclerView) activity.findViewById(R.id.listView);
		recyclerView.setAdapter(adapter);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		scrollListener = new UserScrollListener(this, (LinearLayoutManager)layoutManager);
		recyclerView.addOnScrollListener(scrollListener);

		AppHelper.getTabActivity().setActivityBadge(false);
		emptyView = (LinearLayout) activity
				.findViewById(R.id.firstTimeLayout);
		// loading is false on this first call, so the wait indicator is shown.
		reload();
		bindRefreshButton();

		swipeRefresh =(SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				startRefresh();
			}
		});

	}

	@Override
	public void acceptRequest(final ActivitiesAdapter.ActivityItem item) {


		// The uid is read before removal. The server gets "1" here and "0" from declineRequest on
		// a separate thread, and the result is ignored.
		final String uid = item.content.optString("uid");

		removeItem(items.indexOf(item));
		AppHelper.markProfileChanged(true);

		updateEmptyState();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerApi.fetchArrayByPair(uid, "1");

			}}).start();
	}

	@Override
	public void openMyProfile(String uid) {
		// The id travels in the host activity's intent under EXTRA_ID and replaces any earlier
		// value there.
		activity.getIntent().putExtra(
				BaseListActivity.EXTRA_ID, uid);
		FollowersFragment frag = new FollowersFragment();
		((TabActivity)activity).pushFragment(frag, true, FollowersFragment.class.getSimpleName());
	}

	@Override
	public void openComments(String postId, String categoryId, String customerId) {
		// Only a carrier of extras for CommentsFragment.newInstance; it is never started.
		Intent intent = new Intent(activity, CommentsFragment.class);

		JSONObject data = new JSONObject();
		try {
			data.put("postId", postId);
			data.put("categoryId", categoryId);
			data.put("customerId",customerId );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra(CommentsFragment.DATA_KEY, data.toString());

		intent.putExtra(BaseListActivity.EXTRA_ID,postId); 
		intent.putExtra("SOURCE", "ACTIVITIES");
		// as the feed opens it: without the tab bar under its comment field
		CommentsFragment comments = CommentsFragment.newInstance(intent);
		comments.setHeaderEnabled(false);
		((TabActivity) activity).pushFragment(comments, true, CommentsFragment.class.getSimpleName());
	}

	public void addItems(JSONArray activities) {

		if(activities == null){
			updateEmptyState();
			return;
		}

		JSONObject object;
		// New items number on from the current size, so with 15 rows the first new one gets index
		// 15.
		int index = items.size();
		final Vector<ActivitiesAdapter.ActivityItem> added = new Vector<ActivitiesAdapter.ActivityItem>();
		for (int i = 0; i < activities.length(); i++) {
			try {
				int type = 0;
				object = activities.optJSONObject(i);
				// Without an activityValue object the row is skipped; a missing activityType_ID
				// reads as 0.
				JSONObject valueObject = object.getJSONObject("activityValue");
				type = object.optInt("activityType_ID");

				ActivitiesAdapter.ActivityItem item = adapter.new ActivityItem(index, object, valueObject);

				// The divider goes at the first item that follows a run of relevant types
				if (firstRelevantIndex==-1 && !isRelevantType(type) && isRelevantType(lastType)) {
					// For example, types 1, 2, 7 in one page give index 2. If one page ends on 24
					// and the next starts with 7, the index is the next page's first index,
					// because lastType survives between calls.
					firstRelevantIndex =index;
				}
				// Updated only for rows that parsed, so a skipped row does not break a run.
				lastType = type;	
				added.add(item);
				index++;
			}  catch (Exception e) {

				e.printStackTrace();
			}

		}




		// Only the append is posted here; the redraw comes from notifyDataSetChanged in
		// updateEmptyState, which is queued right after.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.addAll(added);
			}
		});
		updateEmptyState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void reload() {
		if (!loading)
			activity.showWait();
		items.clear();



		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});

		// Divider tracking starts over together with the list.
		firstRelevantIndex =-1;
		lastType = 0;


		new Thread(new Runnable() {
			@Override
			public void run() {
				// "-1" stands where UserLoadMoreTask passes an existing row's activityID.
				JSONArray array = ServerApi.fetchArrayByString("-1");
				addItems(array);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
					}
				});

				activity.hideWait();
				scrollListener.reset();
			}

		}).start();
	}

	@Override
	public void declineRequest(final ActivitiesAdapter.ActivityItem item) {
		final String uid = item.content.optString("uid");
		// Same early removal as acceptRequest, sending "0" instead.
		removeItem(items.indexOf(item));
		AppHelper.markProfileChanged(true);

		updateEmptyState();
		new Thread (new Runnable() {
			@Override
			public void run() {
				ServerApi.fetchArrayByPair(uid,"0");
			}
		}).start();
	}

	@Override
	public void openVoice(String spkName) {
		Intent intent = new Intent(activity, FeedFragment.class);
		intent.putExtra("TYPE", FeedFragment.SPK_ID_KEY);
		intent.putExtra(FeedFragment.SPK_ID_KEY, spkName);
		FeedFragment frag = FeedFragment.newInstance(intent);
		((TabActivity)activity).pushFragment(frag, true, FeedFragment.class.getSimpleName());
	}

	@Override
	public void pause() {
		// Scrolls back to the top so the tab reopens at its first row.
		layoutManager.scrollToPositionWithOffset(0,0);	

	}

	@Override
	public void openRequests(ActivitiesAdapter.ActivityItem item) {

		// The item is not used.
		FollowersFragment2 frag = new FollowersFragment2();
		((TabActivity)activity).pushFragment(frag, true, FollowersFragment2.class.getSimpleName());
	}

	@Override
	public void openUserProfile(String spkName) {
		
			// The spkName argument is passed on to openProfile and compared there as a user id.
			openProfile(spkName);	
	}



	@Override
	public ImageButton getBackButton() {
		return null;
	}

	@Override
	public void followBack(ActivitiesAdapter.ActivityItem item) {


		JSONObject o;
		try {
			// JSON round-trip snapshot of the row, which UserFollowCallback later matches against.
			// A parse failure is printed and no request is sent.
			o = new JSONObject(item.content.toString());

			activity.updateFollowStatusForActivities(item.content, ApplicationBase.appContext, new UserFollowCallback(this, o, item));
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	@Override
	public void openFollowers(String category) {
		activity.getIntent().putExtra(
				BaseListActivity.EXTRA_ID, category);

		FollowingFragment frag = new FollowingFragment();
		((TabActivity)activity).pushFragment(frag, true, FollowingFragment.class.getSimpleName());

	}

	@Override
	public void resume() {


	}

	@Override
	public void openLikes(String postID) {
		activity.getIntent().putExtra(BaseListActivity.EXTRA_ID, postID);
		LikesFragment frag = new LikesFragment();
		((TabActivity)activity).pushFragment(frag, true, "Likes" + postID);
	}

	@Override
	public void start2() {

	}

	public void openProfile(String id) {

		// The user's own id switches to tab index 4; any other id opens that profile. id must not
		// be null.
		if (id.equals( AppHelper.getSavedCustomerId(activity))) {
			AppHelper.getTabActivity().recordStarted = false;
			AppHelper.getTabActivity().switchToTab(4); 
		} else {
			((TabActivity)activity).openProfile(id);

		}
	}

	@Override
	public void resetToolbar() {

	}

	@Override
	public BaseActivity getBaseActivity() {
		// getBaseActivity and the button getters all return null for this host.
		return null;
	}

	@Override
	public Button getSearchButton() {
		return null;
	}

	@Override
	public int getState() {
		// The layout resource id for this screen.
		return R.layout.activities_tab_rv;
	}

	@Override
	public boolean isCreated() {
		return this.created;
	}
	@Override
	public void updateTitle() {

	}

	@Override
	public ImageButton getMenuButton() {
		return null;
	}

	@Override
	public void stop() {

		// Attaches the refresh listener again to the host's current back button.
		bindRefreshButton();
	}

	@Override
	public void destroy() {
		// Clears the activity badge, as setScreen does, and rebinds the refresh button.
		AppHelper.getTabActivity().setActivityBadge(false);
		bindRefreshButton();
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean handleBack() {
		
		// Returns true on every call.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return false;
	}


	public void updateEmptyState() {

		// Posted to the UI thread from any caller. It clears the adapter's loading state set by
		// UserScrollListener and the loading flag set by startRefresh, toggles the empty view and
		// redraws; exceptions go to CrashReporter.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					adapter.setLoading(false);
					if (items == null || items.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);

					} else {
						emptyView.setVisibility(View.GONE);

					}
					adapter.notifyDataSetChanged();
					if (loading)
						loading = false;
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
			}
		});

	}

}
