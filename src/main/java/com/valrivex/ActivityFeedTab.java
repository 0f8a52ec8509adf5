/*
 * Loads server activity rows into a RecyclerView and routes row actions (follow requests,
 * follow-back, comments, likes, profiles) to pushed fragments or background server calls.
 * setScreen must run before anything else: it takes the host's activity, wires the list with a
 * FeedScrollListener for later pages and starts the first reload. The first page comes from reload
 * and later pages from LoadMoreTask; both go through addItems, which parses the rows, appends them
 * and ends with updateEmptyState. The loading flag is set by startRefresh and cleared in
 * updateEmptyState, so refresh requests are dropped while a fetch is still running.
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

/**
 * Activity feed screen. Rows live in items, a Vector that fetch threads fill through posts to the
 * UI thread and that adapter shows; view updates are posted to the UI thread too.
 */
public class ActivityFeedTab implements ScreenController, ActionBarHost, ActivitiesAdapter.ActivityActionListener {
	/**
	 * Holds whatever host.getBackButton() returned at the last bindRefreshButton call; its click
	 * starts a refresh, not back navigation.
	 */
	public ImageButton actionButton;
	private BaseActivity activity;
	private ActionBarHost host;
	LinearLayout emptyView;
	SwipeRefreshLayout swipeRefresh;
	LinearLayoutManager layoutManager;
	RecyclerView recyclerView;
	/**
	 * Null until setScreen runs; every method that touches the adapter assumes setScreen has
	 * already run.
	 */
	ActivitiesAdapter adapter = null;
	/**
	 * Created once in the constructor and then only cleared, appended to and trimmed in place, so
	 * the adapter built over it in setScreen keeps pointing at the same list.
	 */
	Vector<ActivitiesAdapter.ActivityItem> items;
	EndlessScrollListener scrollListener;
	private boolean created = false;

	/**
	 * While set, startRefresh returns early and reload skips showWait.
	 */
	protected boolean loading = false;
	protected View.OnClickListener refreshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startRefresh();
		}

	};

	public ActivityFeedTab() {
		super();
		items = new Vector<ActivitiesAdapter.ActivityItem>();

	}

	/**
	 * The refresh button and the swipe gesture both come here, so a second request while a fetch
	 * is pending starts no second fetch thread.
	 */
	private void startRefresh() {
		if (loading)
			return;
		loading = true;
		reload();
	}

	/**
	 * The host's back button is reused as the refresh trigger; if the host returns null, nothing
	 * is bound.
	 */
	private void bindRefreshButton() {
		actionButton = host.getBackButton(); 
		if (actionButton != null) {
			actionButton.setOnClickListener(refreshClickListener);
		}

	}

	@Override
	public int getDividerIndex() {
		return -1; // No divider in Activity Feed
	}

	/**
	 * position must be a valid index: callers pass items.indexOf(item), which is -1 for a row no
	 * longer in the list and makes Vector.remove throw. The range-changed call rebinds the rows
	 * after the removed one, because each of them moved up one position.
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
		activity.getFragmentManager().getBackStackEntryCount();
		adapter = new ActivitiesAdapter(activity, items, this);
		recyclerView = (RecyclerView) activity.findViewById(R.id.listView);
		recyclerView.setAdapter(adapter);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		// Reaching the end of the list makes this listener start a LoadMoreTask for the next page.
		scrollListener = new FeedScrollListener(this, (LinearLayoutManager)layoutManager);
		recyclerView.addOnScrollListener(scrollListener);

		AppHelper.getTabActivity().setActivityBadge(false);
		emptyView = (LinearLayout) activity
				.findViewById(R.id.firstTimeLayout);
		// On this first call loading is still false, so reload shows the wait indicator.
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


		// The id is read before the row is removed. The server call runs on its own thread with
		// "1" here and "0" in declineRequest, and its result is ignored, so the row stays removed
		// whatever the server answers.
		final String activityFrom = item.content.optString("activityFrom");

		removeItem(items.indexOf(item));
		AppHelper.markProfileChanged(true);

		updateEmptyState();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerApi.fetchArrayByPair(activityFrom, "1");

			}}).start();
	}

	@Override
	public void openMyProfile(String activityFrom) {
		// The id is handed over in the host activity's own intent under EXTRA_ID, replacing any
		// earlier value there; the fragment itself gets no arguments.
		activity.getIntent().putExtra(
				BaseListActivity.EXTRA_ID, activityFrom);
		FollowersFragment frag = new FollowersFragment();
		((TabActivity)activity).pushFragment(frag, true, FollowersFragment.class.getSimpleName());
	}

	@Override
	public void openComments(String postId, String categoryId, String activityFrom) {
		// This Intent is never started; it only carries extras into CommentsFragment.newInstance.
		Intent intent = new Intent(activity, CommentsFragment.class);

		// A JSONException here is only printed, and the intent still carries whatever keys were
		// put before it.
		JSONObject data = new JSONObject();
		try {
			data.put("postId", postId);
			data.put("categoryId", categoryId);
			data.put("customerId",activityFrom );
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
		// New items number on from the current list size, so with 20 rows already present the
		// first new item gets index 20.
		int index = items.size();
		final Vector<ActivitiesAdapter.ActivityItem> added = new Vector<ActivitiesAdapter.ActivityItem>();
		for (int i = 0; i < activities.length(); i++) {
			try {
				// A null entry or one without an activityValue object throws inside the try, is
				// printed and skipped, and index does not advance for it.
				object = activities.optJSONObject(i);
				JSONObject valueObject = object.getJSONObject("activityValue");

				ActivitiesAdapter.ActivityItem item = adapter.new ActivityItem(index, object, valueObject);
				added.add(item);
				index++;
			}  catch (Exception e) {

				e.printStackTrace();
			}

		}

		// updateEmptyState posts its check after this append, so the check sees the new rows and
		// loading is cleared only once they are in.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.addAll(added);
				adapter.notifyDataSetChanged();
			}
		});
		updateEmptyState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Empties the list at once, then fetches the first page on a new thread; "-1" goes where
	 * LoadMoreTask passes an existing row's activityID.
	 */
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

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONArray array = ServerApi.fetchArray("-1");
				addItems(array);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Stops the pull-to-refresh spinner however the refresh was started.
						swipeRefresh.setRefreshing(false);
					}
				});
				activity.hideWait();
				// The scroll listener is reset only after the fresh first page has been handed to
				// addItems.
				scrollListener.reset();
			}

		}).start();
	}

	@Override
	public void declineRequest(final ActivitiesAdapter.ActivityItem item) {
		final String activityFrom = item.content.optString("activityFrom");
		// Same early removal as acceptRequest; only the value sent to the server differs.
		removeItem(items.indexOf(item));
		AppHelper.markProfileChanged(true);

		updateEmptyState();
		new Thread (new Runnable() {
			@Override
			public void run() {
				ServerApi.fetchArrayByPair(activityFrom,"0");
			}
		}).start();
	}

	@Override
	public void openVoice(String spkName) {
		Intent intent = new Intent(activity, FeedFragment.class);
		// TYPE is set to the very key under which spkName is stored.
		intent.putExtra("TYPE", FeedFragment.SPK_ID_KEY);
		intent.putExtra(FeedFragment.SPK_ID_KEY, spkName);
		FeedFragment frag = FeedFragment.newInstance(intent);
		((TabActivity)activity).pushFragment(frag, true, FeedFragment.class.getSimpleName());

	}

	@Override
	public void pause() {
		// Leaving the tab scrolls back to the first row, so the tab reopens at the top.
		layoutManager.scrollToPositionWithOffset(0,0);

	}

	@Override
	public void openRequests(ActivitiesAdapter.ActivityItem item) {
		// The item argument is not used; the requests screen opens without it.
		FollowersFragment2 frag = new FollowersFragment2(); 
		((TabActivity)activity).pushFragment(frag, true, FollowersFragment2.class.getSimpleName());
	}

	@Override
	public void openUserProfile(String userID) {
		openProfile(userID);
	}

	public void openProfile(String userID) {

		// The signed-in user's own id switches to tab index 4 instead of pushing a profile; any
		// other id opens that profile. userID must not be null, because equals is called on it.
		if (userID.equals( AppHelper.getSavedCustomerId(activity))) {
			AppHelper.getTabActivity().recordStarted = false;
			AppHelper.getTabActivity().switchToTab(4); 
		} else {
			((TabActivity)activity).openProfile(userID);
		}
	}

	@Override
	public ImageButton getBackButton() {
		// The button getters and getBaseActivity of this ActionBarHost all return null.
		return null;
	}

	@Override
	public void followBack(ActivitiesAdapter.ActivityItem item) {
		JSONObject o;
		try {
			// Snapshot of the row's content made by a JSON round trip; FollowCallback later
			// matches rows against it. If parsing fails, the error is printed and no follow
			// request is sent.
			o = new JSONObject(item.content.toString());
			activity.updateFollowStatusForActivities(item.content, ApplicationBase.appContext, new FollowCallback(this, o, item));
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	@Override
	public void openFollowers(String category) {
		// Same intent-extra hand-off as openMyProfile, here carrying the category.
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

	@Override
	public void resetToolbar() {

	}

	@Override
	public BaseActivity getBaseActivity() {
		return null;
	}

	@Override
	public Button getSearchButton() {
		return null;
	}

	@Override
	public int getState() {
		// Returns the layout resource id for this screen.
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
		// stop and destroy both attach the refresh listener again to whatever back button the host
		// returns at that moment.
		bindRefreshButton();
	}

	@Override
	public void destroy() {
		// Clears the activity badge, as setScreen does.
		AppHelper.getTabActivity().setActivityBadge(false);
		bindRefreshButton();
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean handleBack() {
		
		// Returns true on every call, while onKeyDown and onTouchEvent always return false.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return false;
	}


	public void updateEmptyState() {

		// Runs on the UI thread whichever thread calls it. It clears both the adapter's loading
		// state, which FeedScrollListener sets, and the loading flag, which startRefresh sets. Any
		// exception is passed to CrashReporter instead of being thrown.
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
