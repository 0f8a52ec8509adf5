/*
 * Wires the Discover screen and keeps its lists in step with the server. setScreen must run first:
 * it stores the activity and views, installs the listeners, builds the grid adapter and starts the
 * first page fetch, and most other methods use what it stores. editorChoices is shared across
 * threads: refreshEditorData empties and refills it on a worker thread, loadEditorImage threads
 * add bitmaps, and updateEditorDots rebinds the gallery on the UI thread. pendingLoads counts the
 * people and editor refreshes in flight, under the object lock, so the pull-to-refresh spinner can
 * be cleared when both finish. A Timer drives the gallery's auto-scroll, and the lifecycle
 * callbacks cancel or replace it.
 */
package com.valrivex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrivex.api.ApiUtils;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.FeedCache;
import com.valrivex.api.RequestManager;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ActionBarHost;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.DiscoverSearchListener;
import com.valrivex.core.DiscoverSearchPanel;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.ScreenController;
import com.valrivex.core.SlowGallery;
import com.valrivex.fragments.DialogScreenFragment;
import com.valrivex.fragments.FeedFragment;
import com.valrivex.fragments.FindContactsFragment;
import com.valrivex.fragments.ListPageFragment;
import com.valrivex.fragments.PeopleFragment;
import com.valrivex.fragments.ProfileFragment;
import com.valrivex.fragments.TrendingFragment;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.CustomSwipeToRefresh;
import com.valrivex.utils.DiscoverAdapter;
import com.valrivex.utils.EndlessScrollListener;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.RoundedImageView;
import com.valrivex.utils.WrapContentGridLayoutManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for the Discover tab: an editors' choice gallery as the grid's first row, then a
 * three-column grid of discover items, plus either the people panel or the find-friends panel,
 * chosen at random. Background threads write editorChoices; editorItems changes and view changes
 * are posted with runOnUiThread.
 */
public class DiscoverTab implements ScreenController, DiscoverSearchListener, EditorsChoiceAdapter.ItemClickListener {

    /**
     * Null until setScreen runs, so every method that touches views or posts to the UI thread
     * assumes setScreen came first.
     */
    private BaseActivity activity;
    private ActionBarHost tabHost;

    /**
     * Only one of this and findFriendsPanel is chosen per setScreen or pull-to-refresh, by a coin
     * flip.
     */
    private LinearLayout peoplePanel;
    private LinearLayout findFriendsPanel;
    /**
     * Its first TableRow holds the person cells that fillPeopleMayKnow fills, at most eight.
     */
    private TableLayout peopleMayKnowTable;
    RoundedImageView moreButton;

    private RelativeLayout topPanel;
    private EditText searchEdit;
    private DiscoverSearchPanel searchController;
    private Button clearSearchButton;
    private Button cancelSearchButton;
    private LinearLayout discoverLayout;
    private ImageButton searchFocusButton;
    private ImageButton searchIcon;
    private FrameLayout searchBar;

    /**
     * Rebound each time the header holder is created, so AutoScrollTask and updateEditorDots act
     * on whichever gallery was bound last.
     */
    SlowGallery editorGallery;
    private LinearLayout dotsContainer;
    LinearLayout.LayoutParams dotParams;
    /**
     * Static, so one array is shared by all instances; updateEditorDots rebuilds it with one dot
     * per editor choice, and the gallery selection listener indexes into it.
     */
    static ImageView[] editorDots;

    /**
     * A Vector, so each single call is synchronized; refresh and image threads write it while the
     * gallery adapter reads it on the UI thread.
     */
    private Vector<EditorsChoiceAdapter.EditorsChoiceItem> editorChoices;
    private EditorsChoiceAdapter editorAdapter;
    /**
     * A cancelled Timer takes no new tasks, so each restart below cancels the old one and creates
     * a fresh Timer.
     */
    Timer autoScrollTimer;

    protected RecyclerView recyclerView;
    protected DiscoverAdapter itemAdapter;

    private boolean created;
    WrapContentGridLayoutManager layoutManager;
    EndlessScrollListener scrollListener;
    CustomSwipeToRefresh swipeRefresh;
    /**
     * Backing list of the grid adapter. The header row is not in it, so EditorScrollListener uses
     * its size plus one as the first new grid position.
     */
    Vector<DiscoverAdapter.DiscoverItem> editorItems = new Vector<>();
    /**
     * Read only by AutoScrollTask in this class, where it scales the fling velocity.
     */
    int currentGalleryIndex = 0;
    /**
     * Epoch seconds at which the last editor refresh returned; at 0 the age check in destroy()
     * passes for any realistic interval.
     */
    private long lastRefreshTime;
    int refreshIntervalSeconds;
    /**
     * Count of people and editor refreshes still running; it changes only under this object's
     * lock, and finishRefreshIfDone stops the spinner when it reaches 0.
     */
    int pendingLoads;
    /**
     * Shared by every follow button in the people table; each button's tag carries that person's
     * JSONObject.
     */
    View.OnClickListener followClickListener;
    /**
     * Shared by avatars and names in the people table; each tag carries the customer id string.
     */
    View.OnClickListener pictureClickListener;

    /**
     * Runs off the UI thread. ind is the item's index in editorChoices when called. Any download
     * failure is only logged, and the item keeps no bitmap; an item no longer in the list after a
     * refresh is not put back.
     */
    private void loadEditorImage(final int ind, final String url) {
        // Read before the thread starts, so the worker holds this item even if the list is emptied
        // while it downloads.
        final EditorsChoiceAdapter.EditorsChoiceItem editorItem = editorChoices.get(ind);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetch and decode run on this worker thread, so the UI thread never waits on
                    // the network.
                    byte[] data = ApiUtils.sendRequest(url);
                    Bitmap bitmap = ValriVexUtils.decodeBitmap(data);
                    editorItem.setBitmap(bitmap);
                    // The index is looked up again instead of reusing ind, since a refresh may
                    // have moved or removed the item.
                    int pos = editorChoices.indexOf(editorItem);
                    if (pos >= 0) {
                        editorChoices.set(pos, editorItem);
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }).start();
    }

    private void onPictureClicked(View v) {

        // The tag is the customer id string set in fillPeopleMayKnow; it is also passed as
        // pushFragment's third argument.
        String customerId = (String)v.getTag();
        ProfileFragment profileFragment = ProfileFragment.newInstance(customerId);
        ((TabActivity)activity).pushFragment(profileFragment, true, customerId);

    }

    public DiscoverTab() {
        RequestManager.getInstance().init();
        editorChoices = new Vector<>();
        editorAdapter = null;
        autoScrollTimer = null;
        editorGallery = null;
        created = false;
        lastRefreshTime = 0;
        // optInt falls back to 300 seconds when the setting is absent or not a number; destroy()
        // compares the age of the last editor refresh with it.
        refreshIntervalSeconds = AppHelper.loadConfig(activity).settings.optInt("EditorChoiceRefreshInterval", 300);
        pendingLoads = 0;

        followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Captured as final so the posted runnable and the follow callback can reach the
                // clicked button.
                final View button = view;

                // Sign-in method "3" without the email-verified flag shows the dialog instead of
                // following.
                if (AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(activity)) {
                    FragmentManager fm = activity.getSupportFragmentManager();

                    DialogScreenFragment alertDialog = new DialogScreenFragment();
                    alertDialog.show(fm, "MyDialogFragment");
                } else {
                    // A click handler already runs on the UI thread, so runOnUiThread runs this
                    // block at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The tag was set in fillPeopleMayKnow to the person's full
                            // JSONObject.
                            JSONObject profile = (JSONObject)button.getTag();

                            // The new icon comes from the profile the follow update returns, not
                            // from the tag, so it shows the state after the change.
                            BaseActivity.FollowCallback callback = new BaseActivity.FollowCallback() {
                                @Override
                                public void onResult(JSONObject updatedProfile) {
                                    ((ImageView)button).setImageResource(
                                            AppHelper.getFollowIconRes(updatedProfile));
                                }
                            };

                            activity.updateFollowStatus(profile,activity,callback);

                        }
                    });
                }

            }
        };

        pictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked before navigating, for every avatar and name click alike.
                LoginRequests.trackEvent("Discover-Popular", "clickPicture", LoginRequests.buildUidPayload());
                onPictureClicked(v);
            }
        };

    }

    @Override
    public void setScreen(ActionBarHost host) {

        // Set first, so isCreated() reports true even if a later lookup here throws.
        created = true;

        activity = host.getBaseActivity();
        tabHost = host;

        LinearLayout findFriendPanel = (LinearLayout) activity.findViewById(R.id.findFriendPanel);

        discoverLayout = (LinearLayout) activity.findViewById(R.id.discover_layout);

        TableLayout tableCategories = (TableLayout) activity.findViewById(R.id.tableCategories);

        peoplePanel = (LinearLayout) activity.findViewById(R.id.people_panel);
        findFriendsPanel = (LinearLayout) activity.findViewById(R.id.find_friends_panel);
        peopleMayKnowTable = (TableLayout) activity.findViewById(R.id.pepoleMayKnowPanel);

        moreButton = (RoundedImageView) activity.findViewById(R.id.peopMayKnow_more);

        // Opens the trending screen and tracks the click.
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                TrendingFragment fragment = new TrendingFragment();
                ((TabActivity)activity).pushFragment(fragment, true, TrendingFragment.class.getSimpleName());
                LoginRequests.trackEvent("Discover-Popular", "clickMore", LoginRequests.buildUidPayload());
            }
        });

        clearSearchButton = (Button) activity.findViewById(R.id.calc_clear_txt_Prise);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                searchEdit.setText("");
                LoginRequests.trackEvent("DiscoverSearch", "clickClearSearch", LoginRequests.buildUidPayload());
            }
        });

        topPanel = (RelativeLayout) activity.findViewById(R.id.fix_top_panel);
        searchBar = (FrameLayout) activity.findViewById(R.id.discoverSearchBar);

        searchEdit = (EditText) activity.findViewById(R.id.txtTag);

        // This tab is passed as the panel's listener, and the panel is bound to the search field
        // and the clear button.
        searchController = new DiscoverSearchPanel(this, DiscoverSearchPanel.PanelType.type_discover);
        searchController.bindSearchInput(searchEdit, clearSearchButton);

        // A single-line text field with a search key on the keyboard; the action listener below
        // reacts only to that key.
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchController.sendSearchRequest();
                    LoginRequests.trackEvent("DiscoverSearch", "clickSearchInKeyboard", LoginRequests.buildUidPayload());
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        // Dropped here so the field does not hold focus when the tab first shows.
        searchEdit.clearFocus();

        swipeRefresh = (CustomSwipeToRefresh) activity.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The editor refresh starts first and raises pendingLoads before its thread runs.
                refreshEditorData();

                Random rg = new Random();
                // nextInt(2) gives 0 or 1. A 1 shows the people panel, hides find-friends and
                // reloads people with useCache true; a 0 does the reverse and re-wires the
                // find-friends buttons.
                int rand = rg.nextInt(2);

                if (rand == 1) {
                    peoplePanel.setVisibility(View.VISIBLE);
                    findFriendsPanel.setVisibility(View.GONE);
                    loadPeopleMayKnow(true);
                } else {
                    peoplePanel.setVisibility(View.GONE);
                    findFriendsPanel.setVisibility(View.VISIBLE);
                    setupFindFriendsButtons();
                }

                // The grid is emptied and its adapter told at once, so no row keeps pointing at a
                // cleared entry. The scroll listener is reset so paging starts again, and cached
                // holders are dropped.
                editorItems.clear();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        itemAdapter.notifyDataSetChanged();
                    }
                });

                scrollListener.reset();
                recyclerView.getRecycledViewPool().clear();

                // Fetches the first page again into the now empty editorItems.
                loadEditorChoices();
                // The spinner is hidden here right away; finishRefreshIfDone may hide it again
                // when pendingLoads reaches 0.
                swipeRefresh.setRefreshing(false);
            }
        });

        cancelSearchButton = (Button) activity.findViewById(R.id.cancelSearch);
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the panel is open: the text is cleared, focus is dropped, then
                // the panel is hidden.
                if (searchController.isPanelOpen()) {
                    searchEdit.setText("");
                    searchEdit.clearFocus();

                    searchController.hidePanel();
                }
            }
        });

        Random rg = new Random();
        // The same coin flip on first show, but only the chosen panel is made visible, and people
        // are loaded with useCache false.
        int rand = rg.nextInt(2);

        if (rand == 1) {
            peoplePanel.setVisibility(View.VISIBLE);
            loadPeopleMayKnow(false);
        } else {
            findFriendsPanel.setVisibility(View.VISIBLE);
            setupFindFriendsButtons();
        }

        // The same attach runs again in destroy().
        FacebookHelper dataServerRequests = AppHelper.getFacebookHelper();
        dataServerRequests.attach(AppHelper.getTabActivity());

        setupSearchIcons();
        LoginRequests.trackScreen("Discover");

        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);

        // Three spans per row, matching the span sizes set below.
        layoutManager = new WrapContentGridLayoutManager(activity, 3);
        // Gaps of 2 px: every item after the header gets a bottom gap, plus a right gap unless it
        // ends a row. For example, adapter position 4 gives pos 3, the span-2 cell that starts row
        // two, so it gets right 2.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos > 0) {
                    pos--;
                    // Within each group of 7, cases 2, 4 and 6 close a row and get no right gap;
                    // the header at position 0 gets no gaps.
                    switch(pos % 7) {
                        case 0:
                        case 1:
                        case 3:
                        case 5:
                            outRect.right = 2;
                            break;
                        case 2:
                        case 4:
                        case 6:
                            break;
                        default:
                            return;
                    }
                    outRect.bottom = 2;
                }
            }
        });
        // first row is the editors' choice header spanning all columns; the rest repeat in groups of 7
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // Each group of 7 uses 9 spans, three rows of 3: [1,1,1], [2,1], [1,2]. For
                // example, adapter position 11 gives pos 10, and 10 % 7 = 3, so span 2.
                int result = -1;
                if (pos == 0) {
                    result = 3;
                } else {
                    // The header is subtracted so the pattern starts at the first grid item.
                    pos--;
                    switch (pos % 7) {
                        case 0:
                        case 1:
                        case 2:
                            result = 1;
                            break;

                        case 3:
                            result = 2;
                            break;

                        case 4:
                        case 5:
                            result = 1;
                            break;

                        case 6:
                            result = 2;
                            break;
                    }
                }
                return result;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // The listener gets this tab so it can read editorItems and start LoadMoreTask.
        scrollListener = new EditorScrollListener(this, layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        // The grid stops dispatching nested scroll events to its parents.
        recyclerView.setNestedScrollingEnabled(false);

        try {
            // The adapter reads the same editorItems Vector, so appended items show after a
            // notify.
            itemAdapter = new DiscoverAdapter(activity, editorItems) {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Type 0 is the editors' choice header. Each time such a holder is created,
                    // the gallery fields are rebound and setupEditorGallery() starts another fetch
                    // and replaces the timer.
                    if (viewType == 0) {

                        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.editor_choice_layout, parent, false);

                        editorGallery = (SlowGallery)layout.findViewById(R.id.editors_choice_gallery);
                        dotsContainer = (LinearLayout) layout.findViewById(R.id.editors_choice_image_count);

                        setupEditorGallery();

                        // The header layout is wrapped in a PlaceholderViewHolder; the gallery
                        // inside it is driven by the fields set above, not by this holder.
                        return new PlaceholderViewHolder(layout);
                    }
                    else {
                        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_item, parent, false);
                        return new PhotoViewHolder(layout);
                    }
                }

                @Override
                public void onListPageClick(String key, String pageNumber) {
                    ((TabActivity)activity).pushFragment(
                            ListPageFragment.newInstance(key,pageNumber),
                            true,ListPageFragment.class.getSimpleName());
                }

                @Override
                public void onCustomerClick(String customerId) {
                    // The user's own id clears recordStarted and switches to tab 4; any other id
                    // pushes a profile fragment.
                    String myCustomerId = AppHelper.getSavedCustomerId((Context) activity);
                    if (customerId.equals(myCustomerId)) {
                        AppHelper.getTabActivity().recordStarted = false;
                        AppHelper.getTabActivity().switchToTab(4);
                    } else {
                        ProfileFragment profileFragment =
                                ProfileFragment.newInstance(customerId);
                        ((TabActivity) activity).pushFragment(
                                profileFragment,true,customerId);
                    }
                }

                @Override
                public void onExternalLink(String url) {
                    // Hands the url to any app that handles ACTION_VIEW.
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
                    DiscoverTab.this.getBaseActivity().startActivity( browse );
                }

                @Override
                public void onHashtagClick(String hashtagName, String hashtagId) {
                    Intent intent = new Intent(activity, FeedFragment.class);
                    intent.putExtra("TYPE", FeedFragment.HASHTAG_KEY);
                    // SPK_ID_KEY takes "#name|id", e.g. "#music|42".
                    intent.putExtra(FeedFragment.SPK_ID_KEY, "#" + hashtagName + "|" + hashtagId);
                    FeedFragment feed = FeedFragment.newInstance(intent);

                    ((TabActivity)activity).pushFragment(
                            feed,true,FeedFragment.class.getSimpleName());
                }

                @Override
                public void onHashtagsClick(String hashtagIds) {
                    // Opens RecordActivity set to start recording at once, with the hashtag ids
                    // passed as FROM_FEED_DESC.
                    Intent intent = new Intent(activity, RecordActivity.class);
                    intent.putExtra(RecordActivity.FROM_FEED_PARAM, true);
                    intent.putExtra(RecordActivity.AUTO_START_PARAM, true);
                    intent.putExtra(RecordActivity.FROM_FEED_DESC, hashtagIds);
                    activity.startActivity(intent);
                }

            };

            recyclerView.setAdapter(itemAdapter);
        }
        catch (Exception e) {
            CrashReporter.logException(e);
        }
        // Runs after the adapter is set, because notifyEditorAdapter calls itemAdapter.
        loadEditorChoices();
    }

    /**
     * Called from background threads; the page is appended on the UI thread, and the callers
     * notify the adapter after it. A null array adds nothing. startPos
     * advances only after a successful add, so item positions stay contiguous even when an entry
     * fails to build.
     */
    final void addEditorChoices(final JSONArray data) {
        if (data != null) {
            // Appending on the UI thread keeps the grid's list from changing during layout. The
            // caller's notify is posted from the same thread afterwards, so it queues behind this
            // block.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int startPos = editorItems.size();
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject editorChoice = data.optJSONObject(i);
                            // DiscoverItem is an inner class of the adapter, so it is built
                            // through itemAdapter; startPos is the item's index in editorItems.
                            DiscoverAdapter.DiscoverItem discoverItem = itemAdapter.new DiscoverItem(startPos, editorChoice);
                            editorItems.add(discoverItem);
                            startPos++;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills up to eight cells of the table's first row, one for each object that data holds. Each
     * cell is a LinearLayout whose child 0 is a frame (avatar, follow button) and
     * whose child 1 is the name TextView.
     */
    private void fillPeopleMayKnow(JSONArray data) {
        if (data != null) {
            // Only row 0 is used; cells past the data's length keep whatever they showed before.
            TableRow row = (TableRow) peopleMayKnowTable.getChildAt(0);
            for (int i = 0; i < 8 && i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);

                // optInt gives 0 for a missing value, which picks the other-gender icon below.
                int gender = item.optInt("Gender_ID");

                LinearLayout peopleItem = (LinearLayout) row.getChildAt(i);
                FrameLayout frm = (FrameLayout)peopleItem.getChildAt(0);
                CircleImageView avatarImg = (CircleImageView)frm.getChildAt(0);

                avatarImg.setTag(item.optString("Customers_ID"));

                avatarImg.setOnClickListener(pictureClickListener);


                int defId = gender == 1 ? R.drawable.male_large_icon : gender == 2 ? R.drawable.female_large_icon : R.drawable.other_large_icon;
                // optString returns an empty string for a missing key. Both that case and an empty
                // path become null, since Picasso rejects an empty path string; the gender icon
                // then serves as placeholder and error image.
                String url = item.optString("ProfilePicturePath");
                if (url == null || url.isEmpty())
                    url = null;

                // Picasso loads the image asynchronously into the avatar view.
                com.squareup.picasso.RequestCreator img = com.squareup.picasso.Picasso.with(activity).load(url);
                img.error(defId);
                img.placeholder(defId);
                img.into(avatarImg);

                TextView nameTxt = (TextView)peopleItem.getChildAt(1);

                nameTxt.setTag(item.optString("Customers_ID"));

                nameTxt.setOnClickListener(pictureClickListener);

                nameTxt.setText(item.optString("Nickname"));

                ImageView followButton = (ImageView) frm.getChildAt(1);

                // The whole object is tagged so followClickListener can pass it to
                // updateFollowStatus.
                followButton.setTag(item);
                followButton.setOnClickListener(followClickListener);

                followButton.setImageResource(AppHelper.getFollowIconRes(item));


            }
        }
        // The decrement also runs when data is null, so it always matches the increment in
        // loadPeopleMayKnow.
        synchronized (this) {
            pendingLoads--;
        }
        finishRefreshIfDone();
    }

    private void loadPeopleMayKnow(boolean useCache) {

        synchronized (this) {
            // Counted before the request, so the refresh is not seen as done while people are
            // loading.
            pendingLoads++;
        }
        FeedCache.loadPopular(new ServerApi.ResultCallback() {
            @Override
            public void onResult(String response) {
                JSONArray people = null;
                try {
                    // A parse failure leaves people null, so fillPeopleMayKnow only lowers the
                    // count.
                    people = new JSONArray(response);
                }
                catch (Exception e) {
                    CrashReporter.logException(e);
                }
                fillPeopleMayKnow(people);
            }
        },useCache);
    }

    private void finishRefreshIfDone() {
        // At 0 no tracked refresh is still running; the spinner change is posted because views
        // must be changed on the UI thread.
        if (pendingLoads == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    private void loadEditorChoices() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fetch runs on its own thread. The add and the notify are then posted in that
                // order, so the notify follows the append.
                JSONArray choices = ServerApi.fetchArrayByKey("-1");
                addEditorChoices(choices);
                notifyEditorAdapter();
            }
        }).start();
    }

    @Override
    public void onItemClick2(EditorsChoiceAdapter.EditorsChoiceItem item) {

        try {

            // Short-circuit: AlreadyFollowing is read only for sign-in method "3" without a
            // verified email. getString throws JSONException when the key is missing, which is
            // caught below; the dialog shows only for items not yet followed.
            if (AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(activity)
                    && item.data.getString("AlreadyFollowing").equalsIgnoreCase("no")) {

                FragmentManager fm = activity.getSupportFragmentManager();
                DialogScreenFragment alertDialog = new DialogScreenFragment();
                alertDialog.show(fm, "MyDialogFragment");

            } else {

                JSONObject profile = item.data;
                JSONObject data = profile;
                String customerId = profile.optString("ID");
                // Items already followed that are not Type 2 open the profile; Type 2 items and
                // items not yet followed go to the follow update.
                if (data.optInt("Type") != 2 &&
                        data.optString("AlreadyFollowing").equals("yes")) {
                    ((TabActivity)activity).openProfile(customerId);
                } else {
                    // data and profile are item.data itself, so this write changes the stored
                    // item; ID is copied to Customers_ID before updateFollowStatus gets the
                    // object.
                    data.put("Customers_ID", customerId);

                    activity.updateFollowStatus(data, activity, new BaseActivity.FollowCallback() {
                        @Override
                        public void onResult(JSONObject jsonData) {
                            // The gallery adapter is refreshed so the item's view redraws after
                            // the change.
                            editorAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupSearchIcons() {

        // The host's buttons are repurposed: the menu button is hidden, the search button is
        // blanked, and the back button focuses the search field. setScreen, stop and destroy all
        // call this.
        searchIcon = tabHost.getMenuButton();
        searchIcon.setVisibility(View.GONE);

        tabHost.getSearchButton().setBackgroundResource(R.color.transparent);

        tabHost.getSearchButton().setText("");

        searchFocusButton = tabHost.getBackButton();
        searchFocusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.requestFocus();
            }
        });

        topPanel.setVisibility(View.VISIBLE);

        // While the panel is open the focus button stays hidden, as setPanelVisible(true) leaves
        // it.
        if (searchController.isPanelOpen()) {
            searchFocusButton.setVisibility(View.GONE);
        }
    }

    private void setupFindFriendsButtons() {
        FrameLayout fbButton = (FrameLayout)activity.findViewById(R.id.ffFacebook);
        // This button and ffTwitter only track the click and call updateTitle or resetToolbar on
        // the host.
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRequests.trackEvent("Discover-FindFriends", "clickFB", LoginRequests.buildUidPayload());
                tabHost.updateTitle();
            }
        });

        FrameLayout messengerButton = (FrameLayout)activity.findViewById(R.id.ffTwitter);
        messengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRequests.trackEvent("Discover-FindFriends", "clickTwitter", LoginRequests.buildUidPayload());
                tabHost.resetToolbar();
            }
        });

        FrameLayout contactsButton = (FrameLayout)activity.findViewById(R.id.ffContacts);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FindContactsFragment fragment = new FindContactsFragment();
                ((TabActivity)activity).pushFragment(fragment, true, "ffContacts");
            }
        });

        FrameLayout whatsappButton = (FrameLayout)activity.findViewById(R.id.ffWhatsapp);
        // Each share button is hidden when its target package is not enabled; its click still
        // catches ActivityNotFoundException and shows a dialog.
        if (!ValriVexUtils.isPackageEnabled("com.whatsapp")) {
            whatsappButton.setVisibility(View.GONE);
        }
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    String customer = AppHelper.getNickname();
                    // The share text includes the user's nickname; setPackage limits the send
                    // intent to the package checked above.
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi there! Join your friend, " + customer +
                            " on ExampleApp. Come listen to their voice posts! \n\nJoin now: http://invite.example/join");
                    intent.setType("text/plain");
                    intent.setPackage("com.whatsapp");
                    LoginRequests.trackEvent("Discover-FindFriends", "clickWhatsapp", LoginRequests.buildUidPayload());
                    activity.startActivity(intent);
                }catch(android.content.ActivityNotFoundException ex) {
                    activity.ShowSimpleDialog("", "WhatsApp is not installed on your device");
                }
            }
        });

        FrameLayout messengerButtom = (FrameLayout)activity.findViewById(R.id.ffMessenger);
        if (!ValriVexUtils.isPackageEnabled("com.facebook.orca")) {
            messengerButtom.setVisibility(View.GONE);
        }
        messengerButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    String customer = AppHelper.getNickname();
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi there! Join your friend, " + customer +
                            " on ExampleApp. Come listen to their voice posts! \n\nJoin now: http://invite.example/join");
                    intent.setType("text/plain");
                    intent.setPackage("com.facebook.orca");
                    LoginRequests.trackEvent("Discover-FindFriends", "clickMessenger", LoginRequests.buildUidPayload());
                    activity.startActivity(intent);
                }catch(android.content.ActivityNotFoundException ex) {
                    activity.ShowSimpleDialog("", "Messenger is not installed on your device");
                }
            }
        });

    }

    @Override
    public int getState() {
        // The layout resource id is returned as the state value.
        return R.layout.discover_tab;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return activity;
    }

    @Override
    public void stop() {
        // Any running timer is replaced by a new one whose first tick comes after 3000 ms and then
        // every 3000 ms; the host icons are reset after.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(new AutoScrollTask(), 3000, 3000);
        setupSearchIcons();
    }

    @Override
    public void pause() {
    }

    @Override
    public void start2() {
    }

    @Override
    public void destroy() {
        setupSearchIcons();
        // The age is in seconds. For example, with an interval of 300, a last refresh at 1000 and
        // now at 1301, 301 > 300, so a refresh starts.
        long nowTime = System.currentTimeMillis() / 1000L;
        if (nowTime - lastRefreshTime > refreshIntervalSeconds) {
            refreshEditorData();
        }
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(new AutoScrollTask(), 3000, 3000);

        FacebookHelper dataServerRequests = AppHelper.getFacebookHelper();
        dataServerRequests.attach(AppHelper.getTabActivity());
    }

    @Override
    public void resume() {

        // Only cancels; a new timer comes from stop, destroy or setupEditorGallery.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {

        // Hides the top search panel and stops the auto-scroll.
        if (topPanel != null) {
            topPanel.setVisibility(View.GONE);
        }

        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
    }

    @Override
    public boolean handleBack() {
        // False while the search panel is open and true otherwise; onKeyDown is what closes the
        // panel.
        if (searchController.isPanelOpen()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press (repeat count 0) with the panel open closes it and is
        // consumed; key repeats and other keys return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            if (searchController.isPanelOpen()) {
                searchController.hidePanel();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Never consumes touch events.
        return false;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public void setPanelVisible(boolean visible) {
        if (visible) {
            // INVISIBLE keeps the grid's space in the layout while the search panel covers it; the
            // bottom bar is hidden and the search bar moves 10 dp right.
            discoverLayout.setVisibility(View.INVISIBLE);
            tabHost.getSearchButton().setText("");
            cancelSearchButton.setVisibility(View.VISIBLE);
            ((TabActivity)activity).setBottomBarVisible(false);
            searchFocusButton.setVisibility(View.GONE);

            // The LayoutParams are edited in place, so requestLayout is needed for the new margin
            // to take effect.
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
            mp.leftMargin = ValriVexUtils.dpToPx(activity, 10);
            searchBar.requestLayout();

        } else {
            discoverLayout.setVisibility(View.VISIBLE);

            tabHost.getSearchButton().setText("");
            cancelSearchButton.setVisibility(View.GONE);
            searchFocusButton.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the discover layout's window token.
            imm.hideSoftInputFromWindow(discoverLayout.getWindowToken(), 0);
            ((TabActivity)activity).setBottomBarVisible(true);

            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
            mp.leftMargin = ValriVexUtils.dpToPx(activity, 0);
            searchBar.requestLayout();
        }
    }

    @Override
    public void onHashtagSearch(String hashtagId) {

        DiscoverSearchPanel.SearchMode mode = this.searchController.getSearchMode();
        // In tag mode the id is treated as a customer id: the user's own id switches to tab 4, any
        // other opens a profile.
        if (mode == DiscoverSearchPanel.SearchMode.mode_tag) {
            String myCustomerId = AppHelper.getSavedCustomerId((Context) activity);
            if (hashtagId.equals(myCustomerId)) {
                AppHelper.getTabActivity().recordStarted = false;
                AppHelper.getTabActivity().switchToTab(4);
            } else {
                ProfileFragment profileFragment =
                        ProfileFragment.newInstance(hashtagId);
                ((TabActivity) activity).pushFragment(
                        profileFragment,true,hashtagId);
            }
        }
        else if (mode == DiscoverSearchPanel.SearchMode.mode_hashtag) {
            Intent intent = new Intent(activity, FeedFragment.class);
            intent.putExtra("TYPE", FeedFragment.HASHTAG_KEY);
            // In hashtag mode the value becomes "#name|-1"; for example, "music" gives
            // "#music|-1".
            intent.putExtra(FeedFragment.SPK_ID_KEY, "#" + hashtagId + "|-1");
            FeedFragment feed = FeedFragment.newInstance(intent);

            ((TabActivity)activity).pushFragment(
                    feed,true,FeedFragment.class.getSimpleName());
        }

        // After either mode the panel is closed and the result click is tracked.
        if (this.searchController.isPanelOpen()) {
            searchEdit.setText("");
            searchEdit.clearFocus();

            searchController.hidePanel();
        }
        LoginRequests.trackEvent("DiscoverSearch", "clickOnResult", LoginRequests.buildUidPayload());
    }

    @Override
    public void onSuggestionsClick() {
        PeopleFragment fragment = new PeopleFragment();
        ((TabActivity)activity).pushFragment(fragment, true, PeopleFragment.class.getSimpleName());
    }

    @Override
    public void onSuggestionsClosed() {
        TrendingFragment fragment = new TrendingFragment();
        ((TabActivity)activity).pushFragment(fragment, true, TrendingFragment.class.getSimpleName());
    }

    @Override
    public void onTagSelected(String customerId) {
        ((TabActivity)activity).openProfile(customerId);
    }

    public void setEditorItems(JSONArray array) {

        // When called from refreshEditorData the list has just been emptied, so startPos equals
        // each new item's index, which loadEditorImage reads back with get. A failed entry does
        // not advance startPos.
        int startPos = 0;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject editorChoice = array.optJSONObject(i);
                EditorsChoiceAdapter.EditorsChoiceItem ecItem = editorAdapter.new EditorsChoiceItem(startPos, editorChoice);
                editorChoices.add(ecItem);

                loadEditorImage(startPos, editorChoice.optString("Value"));
                startPos++;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Balances the increment in refreshEditorData; the dots are then rebuilt to match the new
        // count.
        synchronized (this) {
            pendingLoads--;
        }
        updateEditorDots();
    }

    @Override
    public void onProfileSelected(JSONObject profile, final View followIcon) {
        try {

            // Same gate as onItemClick2; otherwise the follow update runs and followIcon shows the
            // returned state.
            if (AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(activity)
                    && profile.getString("AlreadyFollowing").equalsIgnoreCase("no")) {

                FragmentManager fm = activity.getSupportFragmentManager();
                DialogScreenFragment alertDialog = new DialogScreenFragment();
                alertDialog.show(fm, "MyDialogFragment");

            } else {

                BaseActivity.FollowCallback callback = new BaseActivity.FollowCallback() {
                    @Override
                    public void onResult(JSONObject jsonData) {
                        ((ImageView)followIcon).setImageResource(AppHelper.getFollowIconRes(jsonData));
                    }
                };
                activity.updateFollowStatus(profile,activity,callback);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateEditorDots() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Old dots are removed first; then one gray dot per item is added with the
                    // dotParams margins.
                    if (dotsContainer != null)
                        dotsContainer.removeAllViews();

                    // Sized from editorChoices at the moment this block runs on the UI thread.
                    editorDots = new ImageView[editorChoices.size()];

                    for(int i = 0; i < editorDots.length; i++){
                        editorDots[i] = new ImageView(activity);
                        editorDots[i].setImageResource(R.drawable.dot_gray);
                        dotsContainer.addView(editorDots[i], dotParams);
                    }
                    // Setting the adapter again makes the gallery rebuild its views from the
                    // refilled list.
                    editorGallery.setAdapter(editorAdapter);
                    editorAdapter.notifyDataSetChanged();
                    editorGallery.refreshDrawableState();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void notifyEditorAdapter() {

        // This notifies the grid's adapter, itemAdapter, not the gallery's editorAdapter.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                itemAdapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshEditorData() {
        synchronized (this) {
            // Counted on the caller's thread before the worker starts, so the count never reads 0
            // while this refresh is pending.
            pendingLoads++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                 JSONArray choices = ServerApi.fetchArrayOrShowError();
                // The time is recorded after the fetch returns, whether or not it succeeded.
                lastRefreshTime = System.currentTimeMillis() / 1000L;
                if (choices != null) {
                    // On success the list is emptied and refilled, and setEditorItems lowers the
                    // count; on failure the count is lowered here.
                    editorChoices.removeAllElements();
                    setEditorItems(choices);
                } else {
                    synchronized (DiscoverTab.this) {
                        pendingLoads--;
                    }
                }
            }
        }).start();
    }

    private void setupEditorGallery() {

        // A new adapter over the shared editorChoices is made each time the header is created;
        // this tab receives its item clicks through onItemClick2.
        editorAdapter = new EditorsChoiceAdapter(activity, editorChoices, this);
        editorGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int pos,
                                       long arg3) {
                try {
                    if (editorChoices.size() > 0) {
                        // Every dot is set to gray, then only the selected one is set to white.
                        for (int i = 0; i < editorChoices.size(); i++) {
                            editorDots[i].setImageResource(R.drawable.dot_gray);
                        }
                        // The modulo maps any gallery position to a dot; for example, with 4 items
                        // position 9 lights dot 1.
                        editorDots[pos % editorChoices.size()].setImageResource(R.drawable.dot_white);
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });

        editorGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // The holder is read from the view's tag, and its item's data decides the target.
                EditorsChoiceAdapter.EditorsChoiceHolder holder = (EditorsChoiceAdapter.EditorsChoiceHolder) view.getTag();
                JSONObject profile = holder.item.data;
                JSONObject data = profile;
                // Type 2 opens a hashtag feed keyed by the Hashtag string; any other type opens
                // the profile for ID. Both are tracked.
                if (data.optInt("Type") == 2) {
                    Intent intent = new Intent(activity, FeedFragment.class);
                    intent.putExtra(FeedFragment.SPK_ID_KEY, data.optString("Hashtag"));
                    FeedFragment feed = FeedFragment.newInstance(intent);

                    ((TabActivity)activity).pushFragment(
                            feed,true,FeedFragment.class.getSimpleName());
                }
                else {
                    String customerId = data.optString("ID");
                    ((TabActivity)activity).openProfile(customerId);
                }

                LoginRequests.trackEvent("Discover-Editors", "clickPicture", LoginRequests.buildUidPayload());
            }
        });

        // The margins are in pixels: 10 on the left and 10 on the right of each dot.
        this.dotParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dotParams.setMargins(10, 0, 10, 0);

        // The editor list is refreshed, then the auto-scroll timer is restarted.
        refreshEditorData();

        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(new AutoScrollTask(), 3000, 3000);
    }

    public class AutoScrollTask extends TimerTask {
        @Override
        public void run() {

            // Runs on the Timer's thread; when there are no choices it does nothing, and otherwise
            // the fling is posted to the UI thread.
            if (editorChoices != null && editorChoices.size() > 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // 280 dp in pixels; at density 2 that is 560, and with currentGalleryIndex
                        // 0 the velocity is 1 × -560 × 5 = -2800, passed to onFling with null
                        // events.
                        int dpWidth = (int) (280 * activity.getResources().getDisplayMetrics().density);
                        editorGallery.onFling(null, null, (float) (currentGalleryIndex + 1) * -dpWidth * 5.0F, 0.0F);
                    }
                });
            }
        }
    }
}
