/*
 * Shows a list of post entries. The first batch loads on a background thread when the view is
 * built, the list is cleared and fetched again on swipe or reload, and further batches are added
 * when the scroll listener asks for more. Every load goes through onItemsLoaded, which turns the
 * JSON array into adapter entries numbered from the current list size and appends them on the UI
 * thread. onDataLoaded3 then switches between the empty text and the list and redraws. The items
 * vector is shared by worker threads, the UI thread and the adapter it is passed to. Subclasses
 * supply the layout, the adapter and both fetch methods.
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

import com.valrivex.PostAdapter;
import com.valrivex.R;
import com.valrivex.api.CrashReporter;
import com.valrivex.utils.EndlessScrollListener;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for paged, refreshable list fragments backed by a PostAdapter
 */
public abstract class BaseSearchListFragment extends BaseHeaderFragment implements PostAdapter.OnPostActionListener {
	
	private TextView emptyView;
    String title;
	/**
	 * Shared list that is passed to createAdapter. Appends happen on the UI thread, but refresh
	 * and reload clear it on whatever thread calls them.
	 */
	protected Vector<PostAdapter.PostItem> items = new Vector<>();
	protected RecyclerView recyclerView;
	protected PostAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	
	/**
	 * Set by refresh so that a second swipe during a load returns at once; it is cleared on the UI
	 * thread in onDataLoaded3.
	 */
	protected boolean loading = false;
	LinearLayoutManager layoutManager;
	EndlessScrollListener scrollListener;
	/**
	 * Intent extra key that onCreateView, refresh and reload read to get the id passed to
	 * fetchItems.
	 */
	public static String idExtraKey = "ID";
	public abstract PostAdapter createAdapter(Context context, Vector<PostAdapter.PostItem> items, PostAdapter.OnPostActionListener rowActionListener);
	
	public abstract JSONArray fetchItems(String id);
	/**
	 * Runs on a worker thread with one fetched batch. The empty message appears only when the
	 * array is null and the list is still empty. Otherwise the list is made visible, even for a
	 * null array, and new entries are numbered on from the current size: with 20 items and 5 new
	 * objects they get 20 to 24.
	 */
	public void onItemsLoaded(JSONArray arr) {
		try {
			filterItems(arr);
			if(arr==null && items.size() == 0) {
				//no items - show the empty message
				activity.runOnUiThread(new Runnable() {
					public void run() {
						emptyView.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.GONE);
						emptyView.setText(getTitle2());
					}
				});
				onDataLoaded3();
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
					}});

				int startIndex = items.size();
				final Vector<PostAdapter.PostItem> newItems = new Vector<>();
				// The null check is needed because the else branch is also reached with a null
				// array once the list already holds items.
				for(int i=0; arr != null && i<arr.length(); ++i){
					try {
						JSONObject json = arr.optJSONObject(i);

						PostAdapter.PostItem li = adapter.new PostItem(startIndex, json);
						newItems.add(li);
						startIndex++;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The append is posted before onDataLoaded3 posts its redraw, so the UI thread
				// runs it first.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						items.addAll(newItems);
					}
				});
				
				// onDataLoaded3 clears loading and redraws the list.
				onDataLoaded3();
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
	}
	/**
	 * Hook for subclasses; the default returns the batch unchanged.
	 */
	public JSONArray filterItems(JSONArray array) {
		return array;
	}
	public abstract int getLayoutRes();
	
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private SearchProfileListener listener;


	public BaseSearchListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement SearchProfileListener makes attaching throw.
		if (context instanceof SearchProfileListener) {
			listener = (SearchProfileListener) context;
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
		if(listener==null && activity instanceof SearchProfileListener) {
			listener = (SearchProfileListener) activity;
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
		
		recyclerView = (RecyclerView)mainView.findViewById(R.id.listView);
		adapter = createAdapter(activity, items, this);
		recyclerView.setAdapter(adapter);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		// refresh and reload call reset on this listener, so it must exist before either runs.
		scrollListener = new SearchPagingScrollListener(layoutManager);
		
		recyclerView.addOnScrollListener(scrollListener);

		//no items text view.
		emptyView = (TextView) mainView.findViewById(R.id.txtNoItems);

		// Lookup the swipe container view
	    refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefreshLayout);
	    // Setup refresh listener which triggers new data loading
	    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	BaseSearchListFragment.this.refresh();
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

	public abstract JSONArray fetchItemsFor(PostAdapter.PostItem item);
	
	
	/**
	 * Clears the list and paging state, redraws the empty list and fetches the first page again on
	 * a worker thread. The spinner is stopped through refreshLayout.post after onItemsLoaded has
	 * queued its UI work.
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
	/**
	 * Unlike refresh, this ignores the loading flag. The paging listener starts over, as the list
	 * does. onReloadFinished runs on the worker thread right after the items are handed to the UI
	 * thread, while the posted screen update may not have run yet.
	 */
	public void reload() {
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
				onReloadFinished();
			}
		}).start();
	}
	public abstract void onReloadFinished();
	/**
	 * Pages by passing a reference entry to fetchItemsFor.
	 */
	class SearchPagingScrollListener extends EndlessScrollListener {

		public SearchPagingScrollListener(LinearLayoutManager layoutManager) {
			super(layoutManager);
		}

		@Override
		public void onLoadMore(int page, final int totalItemsCount, final RecyclerView rv) {
			
			// At least two entries are needed because the reference is the second-to-last: with
			// totalItemsCount 10 it is items.get(8).
			if(totalItemsCount>1) {
				//Load more specific data
				adapter.notifyDataSetChanged();
				// Captured before the fetch so that the later insert notice covers only the new
				// entries: 10 before and 15 after reports 5 items from position 10.
				final int startIndex = items.size();
				final PostAdapter.PostItem lastItem = items.get(totalItemsCount-2);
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
	public void onNameClick(PostAdapter.PostItem item) {
		// Name and photo taps both open the profile for the row's Customers_ID; after onDetach
		// clears the listener they do nothing.
		if (listener != null) {
			listener.onShowCustomerProfile(item.data.optString("Customers_ID"));
		}
	}
	@Override
	public void onPhotoClick(PostAdapter.PostItem item) {
		if (listener != null) {
			listener.onShowCustomerProfile(item.data.optString("Customers_ID"));
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	public interface SearchProfileListener {
	    void onShowCustomerProfile(String customerID);
	}

	public void setTitle(String search) {
        title = search;
    }
	protected boolean isRefreshEnabled(){
		return true;
	}

	/**
	 * Text shown by onItemsLoaded as the empty message; it holds whatever setTitle last stored.
	 */
	public String getTitle2() {
	    return title;
	}

	/**
	 * Runs entirely in one UI-thread task. It shows the empty text and hides both list containers
	 * when items is empty, otherwise the reverse, then redraws and clears loading. Exceptions are
	 * logged to CrashReporter.
	 */
	public void onDataLoaded3() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					adapter.setLoading(false);

					if(items==null || items.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						recyclerView.setVisibility(View.VISIBLE);
						refreshLayout.setVisibility(View.VISIBLE);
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
