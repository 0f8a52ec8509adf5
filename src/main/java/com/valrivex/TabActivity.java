/*
 * Runs a five-tab main screen in which every tab has its own fragment stack. addTabs builds one
 * ProgressTextHolder per tab, holding an owner screen controller and an inflated layout with a
 * fragment container, and keeps one stack per tab index in tabStacks. A tab switch goes
 * switchToTab, then refreshTabItems, then setSelectedTab, then showSelectedTab, which swaps the
 * tab layouts inside tabContainer. pushFragment, popFragment and clearFragmentStack keep the
 * selected tab's stack and the FragmentManager transactions in step. onResume dispatches pending
 * posts and push payloads, onNewIntent handles deep links, and the activity also drives a
 * connectivity banner, OneSignal push registration and a one-off location upload.
 */
package com.valrivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.GraphResponse;
import com.valrivex.applink.AppLinkService;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ActionBarHost;
import com.valrivex.core.ActivityHost;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.FacebookHost;
import com.valrivex.core.ProgressTextHolder;
import com.valrivex.core.ScreenController;
import com.valrivex.core.TwitterAPI;
import com.valrivex.fragments.BaseHeaderFragment;
import com.valrivex.fragments.BaseSearchListFragment;
import com.valrivex.fragments.BaseUserListFragment;
import com.valrivex.fragments.FacebookFriendsFragment;
import com.valrivex.fragments.FeedFragment;
import com.valrivex.fragments.ProfileFragment;
import com.valrivex.fragments.TwitterFriendsFragment;
import com.valrivex.utils.LocationTracker;
import com.valrivex.utils.PermissionUtils;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The listener interfaces lead back into openProfile and pushFragment, so profile taps, search
 * results and Facebook or Twitter callbacks all open their screens on the selected tab's stack.
 */
public class TabActivity extends BaseActivity implements ActionBarHost,
        FacebookHost, ActivityHost, BaseUserListFragment.ProfileListener,
        BaseSearchListFragment.SearchProfileListener {
    /**
     * A static flag shared by every instance. switchToTab sets it and clears it again when the
     * switch finishes, and any switch requested while it is set is dropped.
     */
    public static Boolean tabSwitching = false;
    /**
     * currentTab is the tab index a switch asks for. refreshTabItems copies it into selectedTab
     * through setSelectedTab once a holder's id matches it.
     */
    int currentTab;
    /**
     * selectedTab is the index used by getCurrentTabItem and as the key into tabStacks, so it must
     * stay between 0 and 4 while any of those are in use.
     */
    int selectedTab;
    /**
     * previousTab is the tab whose layout showSelectedTab removes. A value of -1 makes
     * showSelectedTab skip the previous-tab step.
     */
    int previousTab;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private Button logoButton;
    private RelativeLayout barContainer;
    private TwitterAPI twitterApi;
    private FacebookHelper loginHelper;
    /**
     * Positions 0 to 4 follow the order of the addTab calls, and the rest of the class treats a
     * position as a tab index. An example is tabItems.get(3) in setActivityBadge.
     */
    Vector<ProgressTextHolder> tabItems = new Vector<ProgressTextHolder>();
    LinearLayout tabContainer;
    /**
     * Set by onStart, activate and deep links, and cleared by onStop and deactivate. activate
     * tests it so that suspendCurrentTab runs only when the screen comes back from an inactive
     * state.
     */
    private boolean active = false;
    /**
     * Caches the last visibility applied, so setBottomBarVisible can skip requests that would
     * change nothing.
     */
    private boolean bottomBarVisible = true;
    /**
     * One stack per tab index, created by initTabStacks. An empty stack means the tab shows its
     * owner screen and no pushed fragment.
     */
    public Map<Integer, Stack<BaseHeaderFragment>> tabStacks;
    FragmentManager fragmentManager;
    /**
     * The top fragment restored from saved state in onCreate. onResume pushes it back onto the
     * stack and then clears it.
     */
    BaseHeaderFragment savedFragment;
    private OSSubscriptionObserver subscriptionObserver;
    FrameLayout tabsBar;
    LinearLayout bottomPlaceHolder;
    View bottomDelimiter;
    BroadcastReceiver connectivityReceiver;
    IntentFilter connectivityFilter;
    private TextView connectionErrorView;

    /**
     * Holds the "custom" JSON from a push intent between reading and dispatch in handlePushAction.
     */
    String customPayload = null;

    @Override
    public int getLayoutXML() {
        return R.layout.tabs;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        twitterApi = new TwitterAPI(this);
        loginHelper = new FacebookHelper(this);
        AppHelper.setFacebookHelper(loginHelper);
        hideWait();
        AppHelper.setTabActivity(this);
        if (getIntent().getStringExtra("TAB") != null) {
            selectedTab = currentTab = 0;
        }

        // A stored email of "-1" means none is known. The username dialog opens only when none is
        // known and it has not been shown before.
        if (AppHelper.getEmail(this).equalsIgnoreCase("-1") && !AppHelper.isEmailDialogShown(this)) {
            FragmentManager fm = getSupportFragmentManager();
            UsernameDialogFragment editNameDialogFragment = new UsernameDialogFragment();
            Bundle data = new Bundle();
            editNameDialogFragment.setArguments(data);
            editNameDialogFragment.show(fm, "MyDialogFragment");
        }
        final Thread thread;
        // The check on AppLinkService runs on a worker thread so onCreate does not wait for it.
        // onTabsCreated is called only when the instance exists and loginRequired is set.
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (AppLinkService.feedUnsubCorrelationId() != null && AppLinkService.loginRequired) {
                    Log.d(AppLinkService.class.getSimpleName(), "AppLinkService instance is not null");
                    AppLinkService.feedUnsubCorrelationId().onTabsCreated();
                }
            }
        });
        thread.start();
        barContainer = (RelativeLayout) mActivity.findViewById(R.id.barContainer);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The bar is inflated without attaching it to the parent and then inserted at child index
        // 0. This places it first in barContainer's drawing order, behind the children declared in
        // the layout.
        FrameLayout layout = (FrameLayout) li.inflate(R.layout.bar, barContainer, false);
        barContainer.addView(layout, 0);
        leftButton = (ImageButton) mActivity.findViewById(R.id.leftBtn);
        rightButton = (ImageButton) mActivity.findViewById(R.id.rightBtn);
        logoButton = (Button) mActivity.findViewById(R.id.logoBtn);
        tabsBar = (FrameLayout) mActivity.findViewById(R.id.tabsBar);
        bottomPlaceHolder = (LinearLayout) mActivity.findViewById(R.id.bottomBarPlaceHolder);
        bottomDelimiter = mActivity.findViewById(R.id.bottomDelimiter);
        connectionErrorView = (TextView) mActivity.findViewById(R.id.connectionException);
        if (connectionErrorView != null) {
            // The banner's height is known only after the first layout pass. This listener removes
            // itself at once, so it runs a single time, then parks the banner fully above its slot
            // and transparent. For example, a height of 48px sets Y to -48.
            ViewTreeObserver vto = connectionErrorView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean onward. Older
                    // releases need the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        connectionErrorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        connectionErrorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    connectionErrorView.setAlpha(0.0f);
                    connectionErrorView.setY(-connectionErrorView.getHeight());
                }
            });
        }
        // Reacts to connectivity broadcasts. When connected it hides the wait indicator and slides
        // the banner up by its height while fading it out. When disconnected it shows the wait
        // indicator and slides the banner back to translation 0 at full alpha. onResume registers
        // the receiver and onPause unregisters it.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A null active network counts as offline, just like a network that exists but is
                // not connected.
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                if (isConnected) {
                    hideWait();
                    if (connectionErrorView == null) {
                        return;
                    }
                    connectionErrorView.animate()
                            .translationY(-connectionErrorView.getHeight())
                            .alpha(0.0f)
                            .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                } else {
                    showWait();
                    if (connectionErrorView == null) {
                        return;
                    }
                    // Visibility is forced on before the slide-in, so the banner can be seen even
                    // if it was hidden.
                    connectionErrorView.setVisibility(View.VISIBLE);
                    connectionErrorView.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                }
            }
        };
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        tabContainer = (LinearLayout) findViewById(R.id.tabViewer);
        LayoutInflater.from(mContext);
        // init builds the five tab holders and their stacks. Everything below that reads tabItems
        // or tabStacks depends on it, including the saved-state switchToTab and the switch made in
        // onStart.
        init();
        // pushFragment and popFragment depend on this manager. It is assigned before onResume,
        // which may push fragments.
        fragmentManager = getSupportFragmentManager();
        // A badge requested before this screen existed is applied now, and the pending flag is
        // cleared so it is applied only once.
        if (AppHelper.isActivityBadgePending()) {
            AppHelper.setActivityBadgePending(false);
            setActivityBadge(true);
        }
        selectedTab = 0;
        currentTab = 0;
        // A pending activities page, meaning any value other than -1, makes the app start on tab 3
        // instead of tab 0.
        if (AppHelper.getPendingActivitiesPage() != -1) {
            selectedTab = 3;
            currentTab = 3;
        }
        previousTab = -1;

        // Acts only on a change from not subscribed to subscribed. It always stores the push
        // token. It tags the player with the uid, sends the ids to the server and records the
        // player id with the time sent in epoch seconds only when a customer id other than "-1" is
        // saved. Any exception is printed and then ignored.
        subscriptionObserver = new OSSubscriptionObserver() {
            @Override
            public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
                if (stateChanges.getFrom().getSubscribed() == false && stateChanges.getTo().getSubscribed() == true) {
                    try {
                        String pushToken = stateChanges.getTo().getPushToken();
                        Log.i("Debug", "onOSPermissionChanged: " + pushToken);
                        AppHelper.setPushToken(pushToken);
                        String custId = AppHelper.getSavedCustomerId(getApplicationContext());
                        if (!custId.equals("-1")) {
                            OneSignal.sendTag("uid", custId);
                            String regId = stateChanges.getTo().getUserId();
                            ServerApi.sendRequestAndSave(regId, pushToken);
                            AppHelper.setNotificationPlayerId(getApplicationContext(), regId);
                            AppHelper.setPlayerIdSentTime(System.currentTimeMillis() / 1000);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // onDestroy removes this same observer instance.
        OneSignal.addSubscriptionObserver(subscriptionObserver);
        // If a badge is flagged for the app, its count is set to 1.
        if (AppHelper.hasBadge(this)) {
            AppHelper.setBadgeCount(this, 1);
        }
        // After the activity is recreated, the saved tab index is restored and that tab is shown.
        // The saved top fragment is held in savedFragment until onResume pushes it again.
        if (savedInstanceState != null) {
            Log.i("TabActivity", "CreateFromSavedInstanceState");
            selectedTab = savedInstanceState.getInt("selectedIndex");
            currentTab = savedInstanceState.getInt("selectedIndex");
            switchToTab(currentTab);
            savedFragment = (BaseHeaderFragment) fragmentManager.getFragment(
                    savedInstanceState, "myFragmentName");
        }
        // The tracker exists only while the location has not been uploaded. Request code 2 asks
        // for location permission, and if the permission is already granted, updates start at
        // once. If not, onRequestPermissionsResult starts them after the user grants it.
        if (!AppHelper.isLocationUploaded(this)) {
            locationProvider = new LocationTracker();
            // request code 2: location
            if (PermissionUtils.checkOrRequestPermissions(mActivity, PermissionUtils.LOCATION_PERMISSIONS, 2)) {
                locationProvider.startLocationUpdates();
            }
        }

        // Runs off the UI thread because uploadLocation makes a server request. A successful
        // response sets the location-uploaded flag, so later launches skip both location steps.
        if (!AppHelper.isLocationUploaded(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadLocation();
                }
            }).start();
        }

        // request code 3: storage
        PermissionUtils.checkOrRequestPermissions(mActivity, PermissionUtils.STORAGE_PERMISSIONS, 3);
    }

    /**
     * Set when tab 2 launches RecordActivity so that further switches to tab 2 do not start it
     * again. onStart clears it.
     */
    public boolean recordStarted;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private LocationTracker locationProvider;
    private double latitude;
    private double longitude;

    /**
     * Does nothing if the tracker has no fresh location yet. Otherwise it sends the coordinates to
     * the server, and only a response whose "success" key is true marks the location as uploaded.
     * A missing key, or false, leaves the flag clear so a later launch tries again.
     */
    private void uploadLocation() {
        if (locationProvider.getFreshLocation() != null) {
            latitude = locationProvider.getFreshLocation().getLatitude();
            longitude = locationProvider.getFreshLocation().getLongitude();
            JSONObject response = ServerApi.fetchObjectAtLocation(latitude, longitude);
            if (response.has("success")) {
                if (response.optBoolean("success") == true) {
                    AppHelper.setLocationUploaded(TabActivity.this, true);
                }
            }

        }
    }

    /**
     * Builds one tab holder and appends it to tabItems. The integer arguments are passed
     * positionally to the ProgressTextHolder constructor. updateBarButtons later reads the
     * holder's offsetX, offsetY and gravity fields, where -1 means hide that bar button.
     */
    private void addTab(String textId, int offsetX, int offsetY, int icon, int offsetX2, int offsetY2, int gravity,
                        TextView textView, ScreenController layoutName, ProgressBar loadingView, int id) {
        // The tab index is copied into a final local so the click listener can compare it with
        // currentTab when a click arrives.
        final int index = offsetX;
        ProgressTextHolder item = new ProgressTextHolder(offsetX,
                getResources().getDrawable(offsetY),
                getResources().getDrawable(icon), offsetX2, offsetY2, gravity,
                textView, layoutName, loadingView, id);
        // Tapping the tab that is already current resets it. An empty stack calls the owner's
        // pause(), and a non-empty stack pops every pushed fragment. Tapping any other tab
        // switches to it.
        item.textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentTab == index) {
                    // One more click on current tab
                    if (tabStacks.get(selectedTab).size() < 1) {
                        getCurrentTabItem().owner.pause();
                    } else {
                        // Fragment was found in stack, clear it
                        clearFragmentStack();
                    }
                } else {
                    switchToTab(index);
                }
            }
        });
        item.owner = layoutName;
        // The tab layout comes from the owner's getState() value and is not attached here.
        // showSelectedTab adds it to tabContainer only while the tab is selected.
        item.layout = (RelativeLayout) ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(item.owner.getState(), tabContainer, false);
        // Each tab gets its own full-size fragment container carrying the distinct id from
        // addTabs, placed inside that tab's layout.
        FrameLayout frag = new FrameLayout(mContext);
        frag.setId(id);
        item.layout.addView(frag, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tabItems.add(item);
    }

    /**
     * Keys run from 0 to limit-1. A lookup with any other key returns null, so every caller that
     * dereferences tabStacks.get(selectedTab) needs selectedTab in that range.
     */
    private void initTabStacks(int limit) {
        tabStacks = new HashMap<Integer, Stack<BaseHeaderFragment>>();
        for (int i = 0; i < limit; ++i) {
            tabStacks.put(i, new Stack<BaseHeaderFragment>());
        }
    }

    private void setSelectedTab(int index) {
        // The outgoing index is kept so showSelectedTab can detach its layout and notify its
        // owner.
        previousTab = selectedTab;
        selectedTab = index;
    }

    private void init() {
        addTabs();
    }

    /**
     * The call order fixes the tab index from 0 to 4, and initTabStacks(5) must match that count.
     * Tab 2 has no progress bar, and its layout is never shown, because switchToTab(2) launches
     * RecordActivity instead.
     */
    private void addTabs() {
        int barLogo = R.drawable.bar_logo;
        addTab("", 0, R.drawable.tab_discover_on, R.drawable.tab_discover_off, R.drawable.search_btn_selector, -1, barLogo,
                (TextView) findViewById(R.id.first_part), new DiscoverTab(),
                (ProgressBar) findViewById(R.id.first_part_progress),
                R.id.fragmentContainerTab1);
        // -1 is the "no resource" value that updateBarButtons treats as hide.
        int offsetX2 = -1;

        addTab("Home", 1, R.drawable.tab_home_on, R.drawable.tab_home_off, -1, R.drawable.drive_btn, barLogo,
                (TextView) findViewById(R.id.second_part), new FeedTab(this),
                (ProgressBar) findViewById(R.id.second_part_progress), R.id.fragmentContainerTab2);

        addTab("Record", 2, R.drawable.tab_record_big, R.drawable.tab_record_big, offsetX2, offsetX2, offsetX2,
                (TextView) findViewById(R.id.third_part), new DiscoverTab(), null, R.id.fragmentContainerTab3);

        addTab("Activities", 3, R.drawable.tab_activity_on, R.drawable.tab_activity_off_with_padding, -1, offsetX2, barLogo,
                (TextView) findViewById(R.id.forth_part), new ActivitiesTab(),
                (ProgressBar) findViewById(R.id.forth_part_progress),
                R.id.fragmentContainerTab4);
        addTab("My Profile", 4, R.drawable.tab_profile_on, R.drawable.tab_profile_off, R.drawable.settings_btn_selector, R.drawable.drive_btn, barLogo,
                (TextView) findViewById(R.id.fifth_part), new ProfileTab(),
                (ProgressBar) findViewById(R.id.fifth_part_progress),
                R.id.fragmentContainerTab5);
        initTabStacks(5);
    }

    /**
     * Runs inside switchToTab's UI-thread runnable. For the outgoing tab it calls the owner's
     * onBackPressed, notifies the fragment on top of that tab's stack and detaches its layout. It
     * then attaches the new layout. An owner that was never created gets setScreen. A created
     * owner with an empty stack gets destroy(). Otherwise the top fragment re-applies its header.
     */
    private void showSelectedTab() {
        ProgressTextHolder item;

        if (previousTab != -1) {
            item = tabItems.elementAt(previousTab);
            item.owner.onBackPressed();

            Stack<BaseHeaderFragment> previousTabStack = tabStacks.get(previousTab);
            if (previousTabStack.size() > 0) {
                BaseHeaderFragment topFragment = previousTabStack.elementAt(previousTabStack.size() - 1);
                topFragment.onDataLoaded();
            }


            // runOnUiThread runs immediately when already on the UI thread, which is where
            // switchToTab calls this. So the old layout is removed before the new one is added.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // previousTab is read when the runnable runs, not when it is posted.
                    tabContainer.removeView(tabItems.elementAt(previousTab).layout);
                }
            });

        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabContainer.addView(tabItems.elementAt(selectedTab).layout);
                if (!getCurrentTabItem().owner.isCreated()) {
                    updateBarButtons();
                    getCurrentTabItem().owner.setScreen(TabActivity.this);
                } else {
                    // With an empty stack the bar buttons are reset to the tab's own values before
                    // destroy() is called on the owner.
                    if (tabStacks.get(selectedTab).size() < 1) {

                        updateBarButtons();
                        getCurrentTabItem().owner.destroy();
                    } else {
                        Stack<BaseHeaderFragment> tabStack = tabStacks.get(selectedTab);
                        BaseHeaderFragment topFragment = tabStack.elementAt(tabStack.size() - 1);
                        topFragment.setupHeaderButtons();
                        topFragment.onHeaderReady();
                    }
                }
            }
        });
    }

    /**
     * A selectedTab outside 0 to 4 makes this throw, because Vector.get checks its index.
     */
    public ProgressTextHolder getCurrentTabItem() {
        return tabItems.get(selectedTab);
    }

    /**
     * Hides the keyboard and tells whatever is currently visible that it is being covered: the top
     * fragment through onDataLoaded, or the owner through onBackPressed when the stack is empty.
     * It then adds the fragment to the current tab's container and shows the bottom bar only if
     * the fragment's header is enabled.
     */
    public void pushFragment(BaseHeaderFragment fragment, boolean addToStack, String tag) {
        ((InputMethodManager) getSystemService(TabActivity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(logoButton.getWindowToken(), 0);
        Log.i("TabActivity", "push " + fragment.getClass().getName() + " To tab: " + selectedTab);
        Stack<BaseHeaderFragment> tabStack = tabStacks.get(selectedTab);
        if (tabStack.size() > 0) {
            BaseHeaderFragment topFragment = tabStack.elementAt(tabStack.size() - 1);
            topFragment.onDataLoaded();
        } else {
            getCurrentTabItem().owner.onBackPressed();
        }
        // With addToStack false the fragment is still added to the container but is not tracked.
        // popFragment and clearFragmentStack never remove it.
        if (addToStack == true)
            tabStacks.get(selectedTab).push(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit. popFragment passes the same
        // pairs in swapped order so a back step slides the other way.
        transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit,
                R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit);
        transaction.add(getCurrentTabItem().getIndex(), fragment);
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        // This matters because pushes also come from onResume and from callbacks on other threads.
        transaction.commitAllowingStateLoss();
        setBottomBarVisible(fragment.getHeaderEnabled());

    }

    /**
     * Dispatches a push notification payload that arrived in the intent's "custom" extra. Each
     * action code selects a tab, a pushed fragment or another activity, as described under each
     * case. Any exception, such as malformed JSON, ends the method quietly.
     */
    public void handlePushAction() {

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                customPayload = extras.getString("custom");
                // Replacing the intent with an empty one means a later onResume finds no extras
                // and does not read the same payload again.
                setIntent(new Intent());
            }
            if (customPayload != null) {

                JSONObject customObj = new JSONObject(customPayload);
                // Dispatch on the action code carried in the push payload
                int action = customObj.optInt("Action", -1);
                // A payload with no "Action" key stops here, before the switch.
                if (action == -1) {
                    return;
                }
                FeedFragment fragment = null;
                switch (action) {
                    // Codes 1 and 3 differ only in the pending activities page they store, 0 or 1,
                    // before showing tab 3.
                    case 1:
                        AppHelper.setPendingActivitiesPage(0);
                        switchToTab(3);
                        break;
                    case 2:
                        // Code 2 pushes a feed for the "Spk_ID" value, carried under
                        // SHARED_SPK_KEY.
                        String spkID = customObj.optString("Spk_ID");
                        Intent intent = new Intent(mActivity, FeedFragment.class);
                        intent.putExtra(FeedFragment.SHARED_SPK_KEY, spkID);
                        fragment = FeedFragment.newInstance(intent);
                        pushFragment(fragment, true, FeedFragment.class.getSimpleName());
                        break;
                    case 3:
                        AppHelper.setPendingActivitiesPage(1);
                        switchToTab(3);
                        break;
                    case 4:
                        // Codes 4 and 12 both open "TargetUID". Code 12 also sets the profile's
                        // initial privacy flag.
                        openProfile(customObj.optString("TargetUID"));
                        break;
                    case 5:
                        Intent intent2 = new Intent(mActivity, FeedFragment.class);
                        intent2.putExtra("TYPE", FeedFragment.HASHTAG_KEY);
                        // The key value is the hashtag id written twice around a pipe. For
                        // example, a Hashtag_ID of "77" gives "77|77".
                        intent2.putExtra(FeedFragment.SPK_ID_KEY, customObj.optString("Hashtag_ID") + "|" + customObj.optString("Hashtag_ID"));
                        fragment = FeedFragment.newInstance(intent2);
                        pushFragment(fragment, true, FeedFragment.class.getSimpleName());
                        break;
                    case 6:
                        switchToTab(0);

                        break;
                    case 7:
                        // Code 7 calls updateTitle, which starts the Facebook login, and code 8
                        // calls resetToolbar, which opens the Twitter friends flow.
                        updateTitle();
                        break;
                    case 8:
                        resetToolbar();
                        break;
                    case 9:
                        Intent pushIntent = new Intent(mActivity, RecordActivity.class);
                        // Code 9 starts RecordActivity for a result with request code 0, whatever
                        // the recordStarted flag says.
                        startActivityForResult(pushIntent, 0);
                        break;
                    // Code 11 sets auto-play pending and then falls through to the same tab switch as
                    // code 10.
                    case 11:
                        AppHelper.setAutoPlayPending("1");
                        // falls through
                    case 10:
                        switchToTab(1);
                        break;
                    case 12:
                        openProfile(customObj.optString("TargetUID"), true);
                        break;
                    case 13:
                        Intent intent3 = new Intent(mActivity, FeedFragment.class);
                        intent3.putExtra("TYPE", FeedFragment.HASHTAG_KEY);
                        intent3.putExtra(FeedFragment.SPK_ID_KEY, customObj.optString("Hashtag_ID") + "|" + customObj.optString("Hashtag_ID"));
                        fragment = FeedFragment.newInstance(intent3);
                        // Code 13 builds the same hashtag feed as code 5 and also turns on sharing
                        // for it.
                        fragment.shareEnabled = true;
                        pushFragment(fragment, true, FeedFragment.class.getSimpleName());
                        break;
                }
                // The payload is cleared only after a successful dispatch, so it cannot run twice.
                customPayload = null;
            }

        } catch (Exception e) {

        }
    }

    public void openProfile(String customerID) {
        openProfile(customerID, false);
    }

    public void openProfile(String customerID, boolean initialPrivacy) {
        // The user's own id switches to the profile tab with auto-play marked pending. Any other
        // id pushes a ProfileFragment onto the selected tab's stack, using the id as the tag.
        if (customerID.equals(AppHelper.getSavedCustomerId(mActivity))) {
            AppHelper.setAutoPlayPending("1");
            switchToTab(4);
        } else {
            ProfileFragment profileFragment = ProfileFragment.newInstance(customerID);
            pushFragment(profileFragment, true, customerID);
            // The flag is assigned on the instance right after pushFragment has scheduled its add
            // transaction.
            profileFragment.initialPrivacy = initialPrivacy;
        }
    }

    /**
     * Tab 2 never becomes selected. It launches RecordActivity, at most once until onStart clears
     * recordStarted. Any other index runs refreshTabItems and showSelectedTab on the UI thread.
     * While a switch is in progress, including a nested call made from inside showSelectedTab,
     * further calls return without effect.
     */
    public void switchToTab(int index) {
        if (!tabSwitching) {
            tabSwitching = true;
            if (index == 2) {
                if (!recordStarted) {
                    recordStarted = true;
                    Intent pushIntent = new Intent(this, RecordActivity.class);
                    startActivity(pushIntent);
                }
                tabSwitching = false;
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // currentTab is written inside the runnable, so when the call comes from
                        // another thread it changes only once the UI thread runs the switch.
                        currentTab = index;
                        refreshTabItems();
                        showSelectedTab();
                        tabSwitching = false;
                    }
                });
            }
        }
    }

    /**
     * Marks as loading only the holder whose getId() equals currentTab, and selects that tab. If
     * no holder matches, every holder is cleared and selectedTab stays unchanged.
     */
    private void refreshTabItems() {

        for (ProgressTextHolder item : tabItems) {
            int id = item.getId();
            boolean progress = (id == currentTab);
            if (progress) {
                setSelectedTab(currentTab);
            }
            item.setLoading(progress);
        }

    }

    @Override
    protected void onResume() {
        activate();
        registerReceiver(connectivityReceiver, connectivityFilter);
        if (AppHelper.getPendingPostId() != null) {
            Intent intent = new Intent(mActivity, FeedFragment.class);
            intent.putExtra(FeedFragment.SHARED_SPK_KEY, AppHelper.getPendingPostId());
            FeedFragment fragment = FeedFragment.newInstance(intent);
            pushFragment(fragment, true, FeedFragment.class.getSimpleName());
            // The pending id is cleared after its feed is pushed, so it opens only once.
            AppHelper.setPendingPostId((String) null);
        }
        handlePushAction();
        if (savedFragment != null) {
            Log.i("TabActivity", "bfSavedInstanceState");
            // The restored fragment is pushed only if it is neither in the stack nor already added
            // by the framework's own restore, which prevents a duplicate.
            if (!tabStacks.get(selectedTab).contains(savedFragment) && !savedFragment.isAdded()) {
                pushFragment(savedFragment, true, "myFragmentName");
            }
            savedFragment = null;
        }
        super.onResume();
    }

    @Override
    public void onShowCustomerProfile(String customerUid) {
        openProfile(customerUid);
    }


    private void handleDeepLink(Intent intent) {
        try {
            String intentUri = intent.getDataString();
            if (intentUri.startsWith("com.valrivex://")) {
                this.active = true;
                if (intentUri.contains("PostsFragment")) {
                    FeedFragment newFragment;
                    String fragmentName;
                    if (intent.getData().getQueryParameter(FeedFragment.SHARED_SPK_KEY) != null &&
                            !intent.getData().getQueryParameter(FeedFragment.SHARED_SPK_KEY).isEmpty()) {
                        intent.putExtra(FeedFragment.SHARED_SPK_KEY, intent.getData().getQueryParameter(FeedFragment.SHARED_SPK_KEY));
                        newFragment = FeedFragment.newInstance(intent);
                        fragmentName = FeedFragment.class.getSimpleName();
                    } else if (intent.getData().getQueryParameter("id") != null &&
                            !intent.getData().getQueryParameter("id").isEmpty()) {
                        intent.putExtra(FeedFragment.SPK_ID_KEY, intent.getData().getQueryParameter("id"));
                        newFragment = FeedFragment.newInstance(intent);
                        fragmentName = FeedFragment.class.getSimpleName();
                    } else return;
                    pushFragment(newFragment, true, fragmentName);
                } else if (intentUri.contains("ProfileFragment") && intent.getData().getQueryParameter("id") != null &&
                        !intent.getData().getQueryParameter("id").isEmpty()) {
                    openProfile(intent.getData().getQueryParameter("id"));
                }
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    @Override
    protected void onStop() {
        // Clears active so the next activate, from onResume, calls suspendCurrentTab.
        active = false;
        previousTab = -1;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (tabStacks.get(selectedTab).size() < 1) {
            super.onBackPressed();
        } else {
            popFragment();
        }
    }

    /**
     * Hides the keyboard, then removes the top fragment synchronously with commitNow. For a stack
     * of [A, B], B is removed and A re-applies its header and bottom-bar state. For a stack of
     * [A], A is removed and the tab's owner screen returns with its own bar buttons, and
     * handleBack() decides whether the bottom bar shows. An empty stack does nothing.
     */
    public void popFragment() {
        ((InputMethodManager) getSystemService(TabActivity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(logoButton.getWindowToken(), 0);
        Stack<BaseHeaderFragment> tabStack = tabStacks.get(selectedTab);
        // The element below the top is read before pop(), because after the pop it becomes the
        // top.
        if (tabStack.size() > 1) {
            BaseHeaderFragment backFragment = tabStack.elementAt(tabStack.size() - 1);
            BaseHeaderFragment topFragment = tabStack.elementAt(tabStack.size() - 2);

            tabStack.pop();

            if (backFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.animator.fragment_slide_right_enter,
                        R.animator.fragment_slide_right_exit,
                        R.animator.fragment_slide_left_enter,
                        R.animator.fragment_slide_left_exit);
                transaction.remove(backFragment);
                transaction.commitNow();
            }

            if (topFragment != null) {
                topFragment.setupHeaderButtons();
                setBottomBarVisible(topFragment.getHeaderEnabled());
                topFragment.onHeaderReady();
            }
        } else if (tabStack.size() == 1) {
            BaseHeaderFragment backFragment = tabStack.elementAt(0);
            tabStack.pop();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.fragment_slide_right_enter,
                    R.animator.fragment_slide_right_exit,
                    R.animator.fragment_slide_left_enter,
                    R.animator.fragment_slide_left_exit);
            transaction.remove(backFragment);
            transaction.commitNow();

            updateBarButtons();
            getCurrentTabItem().owner.destroy();
            setBottomBarVisible(getCurrentTabItem().owner.handleBack());
        }
    }

    /**
     * Removes every fragment of the selected tab in one synchronous transaction, empties the stack
     * and returns the tab to its owner screen. An empty stack is left alone, so the owner is not
     * destroyed twice.
     */
    public void clearFragmentStack() {
        Stack<BaseHeaderFragment> tabStack = tabStacks.get(selectedTab);
        if (tabStack.size() > 0) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.fragment_slide_right_enter,
                    R.animator.fragment_slide_right_exit,
                    R.animator.fragment_slide_left_enter,
                    R.animator.fragment_slide_left_exit);
            for (BaseHeaderFragment f : tabStack) {
                transaction.remove(f);
            }
            transaction.commitNow();
            tabStack.clear();
            updateBarButtons();
            getCurrentTabItem().owner.destroy();
        }
    }

    /**
     * Each of the three bar controls shows the holder's resource, or becomes INVISIBLE when the
     * value is -1. INVISIBLE keeps the control's space, so the other controls do not move.
     */
    public void updateBarButtons() {
        if (getCurrentTabItem().offsetX != -1) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setImageResource(getCurrentTabItem().offsetX);
        } else {
            leftButton.setVisibility(View.INVISIBLE);
        }

        if (getCurrentTabItem().offsetY != -1) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(getCurrentTabItem().offsetY);
        } else {
            rightButton.setVisibility(View.INVISIBLE);
        }

        if (getCurrentTabItem().gravity != -1) {
            logoButton.setVisibility(View.VISIBLE);
            logoButton.setBackgroundResource(getCurrentTabItem().gravity);
        } else {
            logoButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume, which follows, dispatches a push that this intent carries
        setIntent(intent);
        // Deep links are handled as soon as the new intent arrives.
        handleDeepLink(intent);
    }

    /**
     * Only the first back press of a key repeat, made while the selected tab has no pushed
     * fragments, is offered to the tab owner. If the owner returns false, or the key is anything
     * else, the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                if (selectedTab != -1 && tabStacks.get(selectedTab).size() == 0) {
                    result = getCurrentTabItem().owner.onKeyDown(keyCode, event);
                }
            }
        }
        if (!result) {
            return super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * deactivate calls the owner's resume() through pauseCurrentTab, and activate calls the
     * owner's stop() through suspendCurrentTab, only when coming back from inactive.
     */
    public void deactivate() {
        active = false;
        pauseCurrentTab();
    }

    public void activate() {
        if (!active) {
            suspendCurrentTab();
        }
        active = true;
    }

    /**
     * true builds a badge over the idle activity icon. The badge is drawn with a count of 1,
     * capped at 99, as the get(1) call gives, and is installed as tab 3's idle icon. false
     * restores the plain icon.
     */
    public void setActivityBadge(boolean show) {
        if (show == true) {
            com.github.minibugdev.drawablebadge.DrawableBadge.Builder builder = new com.github.minibugdev.drawablebadge.DrawableBadge.Builder(mActivity);
            builder.drawableResId(R.drawable.tab_activity_off_with_padding);
            builder.badgeColor(R.color.hmo_blue_2018);
            builder.badgeSize(R.dimen.badge_size);
            builder.badgePosition(com.github.minibugdev.drawablebadge.BadgePosition.TOP_RIGHT);
            builder.showBorder(false);
            builder.textColor(R.color.hmo_white_2018);
            builder.maximumCounter(99);
            Drawable d = builder.build().get(1);
            tabItems.get(3).setIdleIcon(d);
        } else {
            tabItems.get(3).setIdleIcon(getResources().getDrawable(R.drawable.tab_activity_off_with_padding));
        }
    }

    @Override
    protected void onPause() {
        deactivate();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("TabActivity", "onSaveInstanceState");
        outState.putInt("selectedIndex", selectedTab);
        Stack<BaseHeaderFragment> tabStack = tabStacks.get(selectedTab);
        if (tabStack.size() > 0) {
            BaseHeaderFragment topFragment = tabStack.elementAt(tabStack.size() - 1);
            Log.i("TabActivity", "stackFragment");
            fragmentManager.putFragment(outState, "myFragmentName", topFragment);
        }
    }

    @Override
    public ImageButton getBackButton() {
        return leftButton;
    }

    @Override
    public ImageButton getMenuButton() {
        return rightButton;
    }

    @Override
    public Button getSearchButton() {
        return logoButton;
    }

    @Override
    public void updateTitle() {
        loginHelper.login();
    }

    /**
     * Calls the current owner's stop(), and is skipped when selectedTab is -1.
     */
    public void suspendCurrentTab() {
        if (selectedTab != -1) {
            getCurrentTabItem().owner.stop();
        }
    }

    /**
     * Calls the current owner's resume(), with the same -1 guard.
     */
    public void pauseCurrentTab() {
        if (selectedTab != -1) {
            getCurrentTabItem().owner.resume();
        }
    }

    @Override
    protected void onDestroy() {
        for (ProgressTextHolder item : tabItems) {
            item.owner.start2();
        }
        OneSignal.removeSubscriptionObserver(subscriptionObserver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        recordStarted = false;
        active = true;
        switchToTab(currentTab);
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getCurrentTabItem().owner.onTouchEvent(event);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("");
        // request code 2: location, 3: storage
        PermissionUtils.requestPermissions(mActivity, requestCode, permissions, grantResults).subscribe(()-> {
                if (requestCode == 2) {
                    locationProvider.startLocationUpdates();
                }
                if (requestCode == 3) {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/Valrivex");
                    if (!directory.exists())
                        directory.mkdir();
                }
            }, (error) -> {
        } );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns early when the cached state already matches. Otherwise it runs on the UI thread: it
     * shows or hides the tab bar and its divider and sets the placeholder height to the
     * tabs_bottomBar_placeHolder size or to 0, so the content takes back the space. The cache is
     * updated only after the views change.
     */
    public void setBottomBarVisible(boolean visible) {
        if (bottomBarVisible != visible) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        tabsBar.setVisibility(View.VISIBLE);
                        bottomDelimiter.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams layoutParams = bottomPlaceHolder.getLayoutParams();
                        layoutParams.height = mActivity.getResources().getDimensionPixelSize(R.dimen.tabs_bottomBar_placeHolder);
                    } else {
                        tabsBar.setVisibility(View.GONE);
                        bottomDelimiter.setVisibility(View.GONE);
                        ViewGroup.LayoutParams layoutParams = bottomPlaceHolder.getLayoutParams();
                        layoutParams.height = 0;
                    }
                    bottomPlaceHolder.requestLayout();
                    bottomBarVisible = visible;
                }
            });
        }
    }

    @Override
    public void showToast(String type) {
        if (type.equals("-1")) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TwitterFriendsFragment fragment = new TwitterFriendsFragment();
                pushFragment(fragment, true, TwitterFriendsFragment.class.getSimpleName());
            }
        });
    }

    @Override
    public void resetToolbar() {
        // With no stored Twitter token ("-1") authorization starts first; otherwise the friends list
        // opens directly.
        if (AppHelper.getTwitterToken(mActivity).equals("-1")) {
            twitterApi.startAuthorization();
        } else {
            pushFragment(new TwitterFriendsFragment(), true, TwitterFriendsFragment.class.getSimpleName());
        }
    }

    @Override
    public void onProfileLoaded(final JSONObject me, GraphResponse response) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookFriendsFragment fragment = new FacebookFriendsFragment();
                ((TabActivity) mActivity).pushFragment(fragment, true, FacebookFriendsFragment.class.getSimpleName());
            }
        });
    }
}
