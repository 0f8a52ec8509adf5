/*
 * Runs a search panel over a results ListView that carries a footer row of suggested profiles.
 * bindSearchInput must run before any typing, touch or search, since it supplies the EditText that
 * the listeners and sendSearchRequest read. Opening the panel loads suggestions. Typing four or
 * more characters posts an autocomplete request, and a matching reply flows through setResults,
 * snapshotResults and refreshList. The code keeps two vectors: results is rebuilt from each reply,
 * and displayedResults is the copy handed to the adapter. User choices are reported back through
 * DiscoverSearchListener.
 */
package com.valrivex.core;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrivex.AppHelper;
import com.valrivex.PeopleMayKnowViewHolder;
import com.valrivex.R;
import com.valrivex.SearchAdapter;
import com.valrivex.SearchAdapter.OnSearchSelectListener;
import com.valrivex.SearchAdapter.SearchItem;
import com.valrivex.api.ServerApi.ResultCallback;
import com.valrivex.api.ApiMethods;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.FeedCache;
import com.valrivex.api.ServerApi;
import com.valrivex.logging.Logger;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.LoginRequests;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverSearchPanel implements OnSearchSelectListener {

	BaseActivity activity;
	private boolean loading = false;
	private TextView noResultsView;
	/**
	 * True when the latest text change inserted no characters, as with a deletion.
	 */
	protected boolean queryCleared;
	DiscoverSearchListener listener;
	private ListView resultsList;
	private TextView searchLabel;
	private EditText searchField;
	private SearchAdapter adapter;
	SearchMode searchMode = SearchMode.mode_regular;
	PeopleMayKnowViewHolder footerHolder;
	/**
	 * Items built from the latest reply; the adapter never sees this vector directly, only clones
	 * of displayedResults.
	 */
	private Vector<SearchItem> results = new Vector<SearchAdapter.SearchItem>();
	private Vector<SearchItem> displayedResults = new Vector<SearchAdapter.SearchItem>();
	private JSONArray lastResults;
	/**
	 * Set before the UI runnable is posted, so the field listeners see the new state at once and
	 * do not reopen the panel twice.
	 */
	protected boolean panelOpen = false;
	/**
	 * Starts as mode_regular, and only onItemSelected changes it.
	 */
	public static enum SearchMode{
		mode_tag, mode_hashtag, mode_regular
	};
	
	public static enum PanelType{
		type_share, type_discover, type_comment
	};
	LinearLayout searchPanel;

	/**
	 * Finds every view by id in the listener's activity, so that activity's layout must already
	 * hold them. The suggestion footer is inflated and added once, here.
	 */
	public DiscoverSearchPanel(DiscoverSearchListener I, final PanelType type) {
		listener = I;
		activity = listener.getBaseActivity();
		resultsList = (ListView) activity.findViewById(R.id.searchListView);
		searchLabel = (TextView) activity.findViewById(R.id.listText);
		adapter = new SearchAdapter(activity.mContext, results, this);
		resultsList.setAdapter(adapter);
		
		searchPanel = (LinearLayout) activity.findViewById(R.id.doSearchPanel);
		ScrollView scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
		noResultsView = (TextView) activity.findViewById(R.id.no_results);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View inflatedView = inflater.inflate(R.layout.peoplemayknow, null, false);
		PeopleMayKnowViewHolder footerHolder = new PeopleMayKnowViewHolder(inflatedView);
		
		resultsList.addFooterView(footerHolder.itemView);
		this.footerHolder = footerHolder;
		// On press the list stops its parent from intercepting the gesture, so it scrolls inside
		// the enclosing ScrollView. On release the parent may intercept again. The event is
		// forwarded to the list itself and always reported as consumed.
		resultsList.setOnTouchListener(new OnTouchListener() {
		     public boolean onTouch(View v, MotionEvent event) {

		         int action = event.getAction();
		         switch (action) {
		         case MotionEvent.ACTION_DOWN:
		             // Disallow ScrollView to intercept touch events.
		             v.getParent().requestDisallowInterceptTouchEvent(true);
		             break;

		         case MotionEvent.ACTION_UP:
		             // Allow ScrollView to intercept touch events.
		             v.getParent().requestDisallowInterceptTouchEvent(false);
		             break;
		         }
		         v.onTouchEvent(event);
		         return true;
		     }
		});
		
		
	}

	/**
	 * The tag is the Customers_ID string that bindProfiles stores on the icon and nickname.
	 */
	private void handleTagClick(final View arg0) {
		String nickname = (String) arg0.getTag();
		listener.onTagSelected(nickname);
	}
	
	/**
	 * Attached to suggestion icons and nicknames; follow buttons use tagClickListener instead.
	 */
	View.OnClickListener profileClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			handleTagClick(arg0);
		}
	};

	/**
	 * Expects the panel's first child to be a TableRow of cells, each holding an icon frame
	 * (picture, follow button) and a nickname. A null array, as after a parse failure, leaves the
	 * row untouched. With five entries, cells 0 to 4 are rebound and cells 5 to 7 keep whatever
	 * they showed before.
	 */
	private void bindProfiles(final JSONArray array, final PeopleMayKnowViewHolder holder) {
		
		if (array != null) {
			
			
			TableRow suggestions = (TableRow) holder.panel.getChildAt(0);
			// Fills up to eight cells of the suggestion row, one per array entry in order.
			for (int x = 0; x < 8 && x < array.length(); x++) {
				JSONObject object = array.optJSONObject(x);
				int genderId = object.optInt("Gender_ID");
				LinearLayout profile = (LinearLayout) suggestions.getChildAt(x);
				FrameLayout iconBar = (FrameLayout) profile.getChildAt(0);
				CircleImageView profileIcon = (CircleImageView) iconBar.getChildAt(0);
				profileIcon.setTag(object.optString("Customers_ID"));
				profileIcon.setOnClickListener(profileClickListener);
				
				// Gender_ID 1 picks the male icon, 2 the female icon, and anything else the
				// generic one. The chosen icon serves as both placeholder and error image.
				int iconRes = R.drawable.other_large_icon;
				if (genderId == 1)
					iconRes = R.drawable.male_large_icon;
				else if (genderId == 2)
					iconRes = R.drawable.female_large_icon;
				String profileImageURL = object.optString("ProfilePicturePath");
				// An empty path is passed as null, because Picasso rejects an empty path string
				// but treats null as no request and shows the placeholder.
				if (profileImageURL == null || profileImageURL.isEmpty())
					profileImageURL = null;
				RequestCreator creator = Picasso.with(activity).load(profileImageURL);
				creator.error(iconRes);
				creator.placeholder(iconRes);				
				creator.into(profileIcon);
				TextView nickname = (TextView) profile.getChildAt(1);
				nickname.setTag(object.optString("Customers_ID"));
				nickname.setOnClickListener(profileClickListener);
				nickname.setText(object.optString("Nickname"));
				ImageView followButton = (ImageView) iconBar.getChildAt(1);
				// Unlike the icon and nickname, the follow button carries the whole JSON object,
				// which tagClickListener hands to onProfileSelected.
				followButton.setTag(object);
				followButton.setOnClickListener(tagClickListener);
				followButton.setImageResource(AppHelper.getFollowIconRes(object));
			}
			
		}
		
	}
	
	/**
	 * nextInt(2) yields 0 or 1, so each call picks one of two sources with equal chance: 1 loads
	 * trending profiles, 0 loads people you may know. showPanel calls this each time the panel
	 * opens, so the footer can switch sources between openings. The two branches also wire the
	 * more image to different callbacks.
	 */
	private void loadSuggestions() {
		
		int x = new Random().nextInt(2);
		if (x == 1) {
			FeedCache.loadPopular(new ResultCallback() {
				
				@Override
				public void onResult(String result) {
					JSONArray array;
					try {
						array = new JSONArray(result);
					} catch (Exception e) {
						CrashReporter.logException(e);
						array = null;
					}
					bindProfiles(array, footerHolder);
					footerHolder.titleText.setText("\u2022 Trending Profiles \u2022");
					footerHolder.moreImage.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							listener.onSuggestionsClosed();
						}
					});
					
				}
			}, false);
		}
		else {
			
			FeedCache.loadPeople(new ResultCallback() {
				
				@Override
				public void onResult(String result) {
					JSONArray array;
					try {
						array = new JSONArray(result);
					} catch (Exception e) {
						CrashReporter.logException(e);
						array = null;
					}
					bindProfiles(array, footerHolder);
					footerHolder.titleText.setText("\u2022 People you may know \u2022");
					footerHolder.moreImage.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							listener.onSuggestionsClick();
						}
					});
					
				}
			}, false);
		}
	}

	/**
	 * Touch and focus both open the panel, but only touch records the screen view. The touch
	 * handler returns false, so the EditText still gets the event for focus and cursor placement.
	 */
	private void attachFieldListeners() {
		searchField.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

            	if(!panelOpen) {
                    showPanel();
                    LoginRequests.trackScreen("DiscoverSearch");                    
            	}

            	return false;
            }
        });

        searchField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && !panelOpen) {
                    showPanel();
                }
            }
        });
	}
	
	/**
	 * The flag drops at once, and the views are hidden later on the UI thread. Results are cleared
	 * only when some exist, so the next opening starts with an empty list.
	 */
	public void hidePanel() {
		panelOpen = false;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (results.size() != 0) {
					results.clear();
					snapshotResults();
					refreshList();
				}
				
				listener.setPanelVisible(false);
				resultsList.setVisibility(View.GONE);
				searchPanel.setVisibility(View.GONE);
			}
		});
		
	}

	/**
	 * Tapping the search label hides the keyboard, logs the event and searches right away,
	 * whatever the text length.
	 */
	public void bindSearchInput(final EditText input, final Button searchButton) {
		searchField = input;
		attachFieldListeners();
		searchLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				LoginRequests.trackEvent("DiscoverSearch", "clickSearchInScreen", "{\"uid\":" + AppHelper.getSavedCustomerId(activity) + "}");
				sendSearchRequest();
			}
		});

		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// While the panel is open, empty text hides the button and the panel, and four or
				// more characters trigger a search. For example, "abc" sends nothing, while "abcd"
				// sends a request. With one to three characters only the no-results label is
				// hidden.
				if(panelOpen){
					noResultsView.setVisibility(View.GONE);
					if(arg0.toString().isEmpty()) {
						searchButton.setVisibility(View.INVISIBLE);
						searchPanel.setVisibility(View.GONE);
					}
					else if (arg0.length() >= 4) {						
						searchButton.setVisibility(View.VISIBLE);
						sendSearchRequest();
					}						
				}
				// Stale results are cleared on every edit, so the list stays empty until a reply
				// for the new text arrives.
				if (results.size() != 0) {
					results.clear();
					snapshotResults();
					refreshList();
					noResultsView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

				// The fourth argument is the number of characters just inserted.
				queryCleared = arg3 == 0;

			}
		});
	}

	@Override
	public void onItemSelected(SearchItem item) {

		// A gender of -1 marks a hashtag result and sends its name; any other item switches to tag
		// mode and sends its subtitle.
		if(item.gender == -1) {
			searchMode = SearchMode.mode_hashtag;
			listener.onHashtagSearch(item.name);
		}
		else {
			searchMode = SearchMode.mode_tag;
			listener.onHashtagSearch(item.subtitle);
		}

	}

	public void setResults(JSONArray array) {
		// A null or empty reply leaves results as they are but still re-snapshots and refreshes,
		// so the list keeps showing its current content.
		if (array == null || array.length() <= 0) {
			snapshotResults();
			refreshList();
			return;
		}
		results.removeAllElements();
		for (int i = 0; i < array.length(); i++) {
			
				try {					
					JSONObject current = array.optJSONObject(i);
					String name = current.optString("resultID");
					String customersID = current.optString("resultValue");
					int resultType = current.optInt("resultType");
					String uname = current.optString("uniqueName");
					SearchItem searchItem = null;
					// Type 1 entries are profiles with picture, gender, star and verified flags
					// and a count of 0. Every other type carries only its resultCount.
					if (resultType == 1) {
						String profilePicturePath = current
								.optString("profilePicturePath");
						String gender_id = current.optString("gender_ID");
						// The position passed is the JSON index, so entries that throw, such as a
						// non-object that optJSONObject returns as null, leave gaps. For three
						// entries with a bad middle one, the items get 0 and 2.
						searchItem = adapter.new SearchItem(
								i,
								null,
								customersID,
								uname,
								name,
								gender_id,
								profilePicturePath,
								current.optInt("stared") == 1,
								current.optInt("verified") == 1, 
								0);
					} else {
						int count = current.optInt("resultCount");
						searchItem = adapter.new SearchItem(i, null, customersID,
								uname, name, null, null, false, false, count);
					}
					results.add(searchItem);
					
				} catch (Exception e) {
					e.printStackTrace();
				
			}

		}
		snapshotResults();
		refreshList();

	}

	public void sendSearchRequest() {

		// The request is built and enqueued from a new thread, and the reply arrives later through
		// the Retrofit callback.
		Thread t = new Thread(new Runnable() {

			@SuppressWarnings("unused")
			@Override
			public void run() {
				loading = true;

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("func",
						ApiMethods.GetNewAutocomplete);
				params.put("deviceType", AppHelper.getDeviceModelFull(activity));
				params.put("osVersion", AppHelper.getOsRelease(activity));
				params.put("valriVexAppVersion", AppHelper.getAppVersion());
				params.put("RegisterType", AppHelper.getSignInMethod());
				params.put("os_ID", AppHelper.getOsId());
				params.put("deviceVersion", AppHelper.getDeviceModel(activity));
				params.put("deviceID", AppHelper.getAndroidId());
				params.put("uid", AppHelper.getSavedCustomerId(activity));
				params.put("secret", AppHelper.getSecret(activity));
				// The trimmed field text is captured here and compared again when the reply comes
				// back.
				final String query = searchField.getText().toString().trim();
				params.put("val", query);
				Call<ResponseBody> call = ServerApi.instance.getService().post(params);

				call.enqueue(new Callback<ResponseBody>() {

					@Override
					public void onResponse(Call<ResponseBody> arg0, Response<ResponseBody> arg1) {
						// Only status 200 is handled, and only while the field still holds its
						// query. Any other reply leaves the list unchanged.
						if (arg1.code() == 200 && query.equals(searchField.getText().toString().trim())) {

							try {
								String response = new String(arg1.body().bytes());
								// The parsed reply is kept in lastResults before it is turned into
								// items.
								lastResults = new JSONArray(response);
								setResults(lastResults);
								activity.sendGoogleAnalyticsEvent("Discover",
										"Search", searchField.getText()
												.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

					@Override
					public void onFailure(Call<ResponseBody> arg0, Throwable arg1) {
						arg1.printStackTrace();

					}
				});
			}
		});
		t.start();
	}

	
	
	/**
	 * The vector itself is copied, but the SearchItem objects it holds are shared. Later edits to
	 * results stay invisible to the adapter until the next snapshot and refresh.
	 */
	public void snapshotResults() {
		displayedResults = (Vector<SearchItem>) results.clone();
	}

	public SearchMode getSearchMode() {
		return searchMode;
	}

	public boolean isPanelOpen() {
		return panelOpen;
	}

	/**
	 * Each opening shows the list, asks for the soft keyboard without forcing it, and reloads the
	 * suggestion footer.
	 */
	public void showPanel() {
		panelOpen = true;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listener.setPanelVisible(true);
				resultsList.setVisibility(View.VISIBLE);
				InputMethodManager inputMethodManager = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(searchField,
						InputMethodManager.SHOW_IMPLICIT);
				loadSuggestions();
				
			}
		});
		
	}

	/**
	 * An empty results vector shows the no-results label; otherwise searchPanel is hidden. The
	 * adapter receives yet another copy of displayedResults. Any exception is logged and reported
	 * rather than thrown from the UI runnable.
	 */
	public void refreshList() {
		activity.runOnUiThread(new Runnable() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					if (results.size() == 0)
						noResultsView.setVisibility(View.VISIBLE);
					else {
						searchPanel.setVisibility(View.GONE);
					}
					adapter.setItems((Vector<SearchItem>) displayedResults
							.clone());
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Logger.getInstance().log(
							"IVRList::refresh " + e.getMessage());
					CrashReporter.logException(e);
				}
			}
		});	


	}
	/**
	 * Used by the follow buttons, whose tag is the profile JSONObject set in bindProfiles. That
	 * object is passed on together with the tapped view.
	 */
	private OnClickListener tagClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final JSONObject jsonObject = (JSONObject) v.getTag();
            listener.onProfileSelected(jsonObject, v);
        }
    };
}
