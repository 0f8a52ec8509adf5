/*
 * Shows a paged, refreshable list of users built on SettingsBaseAdapter. The first batch loads on
 * a worker thread when the view is built, a swipe clears the list and fetches again, and the
 * scroll listener appends further pages keyed by a reference row. Every batch passes through
 * filterItems and onItemsLoaded, which build adapter entries numbered from the current list size,
 * append them on the UI thread and then call onDataLoaded2 to toggle the empty text and redraw.
 * The items vector is shared across worker threads, the UI thread and the adapter. Name and photo
 * taps forward the row's Customers_ID to the host's ProfileListener.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrivex.R;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.api.CrashReporter;
import com.valrivex.utils.EndlessScrollListener;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for fragments showing a paged, refreshable list of users
 */
public abstract class BaseUserListFragment extends BaseHeaderFragment implements SettingsBaseAdapter.OnRowActionListener {
	
	private TextView emptyView;

	/**
	 * Shared with the adapter through createAdapter; appends happen on the UI thread, while
	 * refresh clears it on the calling thread.
	 */
	protected Vector<SettingsBaseAdapter.ListItem> items = new Vector<>();
	protected RecyclerView recyclerView;
	protected SettingsBaseAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	
	/**
	 * Set by refresh so that overlapping refreshes return at once; cleared in onDataLoaded2.
	 */
	protected boolean loading = false;
	LinearLayoutManager layoutManager;
	EndlessScrollListener scrollListener;
	
	public abstract SettingsBaseAdapter createAdapter(Context context, Vector<SettingsBaseAdapter.ListItem> items, SettingsBaseAdapter.OnRowActionListener rowActionListener);
	/**
	 * Intent extra key whose value is passed to fetchItems on the first load and on refresh.
	 */
	public static String idExtraKey = "ID";
	
	public abstract JSONArray fetchItems(String id);
	/**
	 * Runs on a worker thread. It filters the batch, builds its entries and appends them to items
	 * on the UI thread, and then leaves the screen update to onDataLoaded2. A null array after filtering adds nothing, but loading
	 * still finishes.
	 */
	public void onItemsLoaded(JSONArray arr) {
		try {
			arr = filterItems(arr);
			// emptyView is null when the subclass layout has no txtNoItems view, so every use of
			// it is guarded.
			if(arr==null) {
				//no items - show the empty message
				if(emptyView!=null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText(getEmptyMessage());
						}
					});
				}
			} else {
				if(emptyView!=null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							emptyView.setVisibility(View.GONE);
						}});
				}

				// Numbering continues from the current size: with 20 items and 3 new objects the
				// entries get 20, 21 and 22.
				int startIndex = items.size();
				final Vector<SettingsBaseAdapter.ListItem> newItems = new Vector<>();
				for(int i=0; i<arr.length(); ++i){
					try {
						JSONObject json = arr.optJSONObject(i);

						SettingsBaseAdapter.ListItem li = adapter.new ListItem(startIndex, json);
						newItems.add(li);
						startIndex++;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Posted before onDataLoaded2 posts its redraw, so the UI thread appends first.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						items.addAll(newItems);
					}
				});
			}
			
			onDataLoaded2();
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
	}
	/**
	 * Hook for subclasses; its result replaces the batch in onItemsLoaded, and the default returns
	 * it unchanged.
	 */
	public JSONArray filterItems(JSONArray array) {
		return array;
	}
	public abstract int getLayoutRes();
	
	/**
	 * Subclasses override this to supply the text shown when a batch is null after filtering.
	 */
	public String getEmptyMessage() {
		return "";
	}
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private ProfileListener listener;


	public BaseUserListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement ProfileListener makes attaching throw.
		if (context instanceof ProfileListener) {
			listener = (ProfileListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			getArguments().getString(ARG_PARAM1);
			getArguments().getString(ARG_PARAM2);
		}

		//Maybe the activity is a listener and fragment one is not attached - take it from activity
		if(listener==null && activity instanceof ProfileListener) {
			listener = (ProfileListener) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Tapping the header title scrolls the list back to the top.
		titleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recyclerView.smoothScrollToPosition(0);
			}
		});

		View mainView = inflater.inflate(getLayoutRes(), container, false);

		emptyView = (TextView) mainView.findViewById(R.id.txtNoItems);
		
		recyclerView = (RecyclerView)mainView.findViewById(R.id.listView);
		adapter = createAdapter(activity, items, this);
		recyclerView.setAdapter(adapter);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		// refresh calls reset on this listener, so it must be created here before any refresh.
		scrollListener = new PagingScrollListener(layoutManager);
		
		recyclerView.addOnScrollListener(scrollListener);

		// Lookup the swipe container view
	    refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefreshLayout);
	    // Setup refresh listener which triggers new data loading
	    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	BaseUserListFragment.this.refresh();
	        }
	    });

	    // Subclasses turn off pull-to-refresh by overriding isRefreshEnabled.
	    refreshLayout.setEnabled(isRefreshEnabled());

		final String entityID = activity.getIntent().getStringExtra(idExtraKey);
		// The first load runs off the UI thread between showWait and hideWait; hideWait is skipped
		// if activity is null by then.
		new Thread(new Runnable() {
			@Override
			public void run() {
				activity.showWait();
				onItemsLoaded(fetchItems(entityID));
				if(activity!=null)activity.hideWait();
			}
		}).start();
		return mainView;
	}

	public abstract JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem sli);
	
	@Override
	public void onItemSecondaryAction(SettingsBaseAdapter.ListItem sli) { }

	@Override
	public void onNameClicked(SettingsBaseAdapter.ListItem sli) {
		// Name and photo taps both open the profile for the row's Customers_ID; after onDetach
		// clears the listener they do nothing.
		if (listener != null) {
			listener.onShowCustomerProfile(sli.json.optString("Customers_ID"));
		}
	}

	@Override
	public void onPhotoClicked(SettingsBaseAdapter.ListItem sli) {
		if (listener != null) {
			listener.onShowCustomerProfile(sli.json.optString("Customers_ID"));
		}
	}
	
	/**
	 * Clears the list and paging state, redraws, fetches the first page again on a worker thread
	 * and stops the spinner through refreshLayout.post once onItemsLoaded has queued its UI work.
	 */
	public void refresh() {
		if(loading) {
			return;
		}
		loading = true;
		
		items.clear();
		scrollListener.reset();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}});
		
		final String entityID = activity.getIntent().getStringExtra(idExtraKey);
		new Thread(new Runnable() {
			@Override
			public void run() {
				onItemsLoaded(fetchItems(entityID));
				refreshLayout.post(new Runnable() {
					public void run() {
						refreshLayout.setRefreshing(false);
					}});
			}
		}).start();
	}
	
	class PagingScrollListener extends EndlessScrollListener {

		public PagingScrollListener(LinearLayoutManager layoutManager) {
			super(layoutManager);
		}

		@Override
		public void onLoadMore(int page, final int totalItemsCount, final RecyclerView rv) {
			
			// Needs at least two entries because the reference row is the second-to-last: with
			// totalItemsCount 10 it is items.get(8).
			if(totalItemsCount>1) {
				//Load more specific data
				adapter.setLoading(true);
				adapter.notifyDataSetChanged();
				// Captured before the fetch so that the insert notice covers only the new rows: 10
				// before and 14 after reports 4 items from position 10.
				final int startIndex = items.size();
				final SettingsBaseAdapter.ListItem lastItem = items.get(totalItemsCount-2);
				new Thread(new Runnable() {
					public void run() {
						onItemsLoaded(fetchItemsFor(lastItem));
						rv.post(new Runnable() {
							public void run() {
								adapter.notifyItemRangeInserted(startIndex, items.size() - startIndex);
							}
						});
					}}).start();
			}
		}
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	public interface ProfileListener {
	    void onShowCustomerProfile(String customerID);
	}

	protected boolean isRefreshEnabled(){
		return true;
	}
	/**
	 * Runs in one UI-thread task. It turns loading off in the adapter, shows the empty text only
	 * when items is empty (if that view exists), redraws, clears loading and logs any exception.
	 */
	public void onDataLoaded2() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					adapter.setLoading(false);

					if(emptyView!=null) {
						if(items==null || items.isEmpty()) {
							emptyView.setVisibility(View.VISIBLE);
						} else {
							emptyView.setVisibility(View.GONE);
						}
					}
					adapter.notifyDataSetChanged();
					if(loading) {
						loading = false;
					}
				} catch(Exception e){
					CrashReporter.logException(e);
				}
			}
		});
	}
}
