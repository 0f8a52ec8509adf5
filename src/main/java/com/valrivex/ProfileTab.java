/*
 * Runs a user's profile screen. setScreen inflates a header with profile details and audio bio
 * controls, places it at the top of a FeedTab in profile mode, and starts loadProfile, which
 * fetches the profile JSON on a background thread and hands it to bindProfile. bindProfile fills
 * the header, either loads the user's posts or shows an empty state, and wires the bio controls:
 * the owner can hold to record, then upload or delete through a popup menu, while visitors can
 * only play. The fetched profileJson is shared state for the follow, block, list and count code,
 * and toggleFollow and its listener classes change it in place before the matching server request
 * runs. setScreen must run before the lifecycle, toolbar and host methods, because it sets
 * baseActivity, tabHost and feedTab.
 */
package com.valrivex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.valrivex.api.network.ApiClient;
import com.valrivex.api.ApiMethods;
import com.valrivex.api.RequestManager;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ActionBarHost;
import com.valrivex.core.ApplicationBase;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.ScreenController;
import com.valrivex.fragments.BaseHeaderFragment;
import com.valrivex.fragments.EditProfileFragment;
import com.valrivex.fragments.FollowersFragment;
import com.valrivex.fragments.FollowingFragment;
import com.valrivex.fragments.SettingsFragment;
import com.valrivex.storage.CategoryPicker;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.ExpandableTextView;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.ProximityMediaPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a screen for its host and as the ActionBarHost of its inner FeedTab, passing toolbar
 * requests up to the real host and feed results down to the feed.
 */
public class ProfileTab implements ScreenController, ActionBarHost, JsonArrayCallback {

    static {
        // Loads the named native library once, when the class is first initialized; if the library
        // cannot be found, initialization fails with UnsatisfiedLinkError and no ProfileTab can be
        // created.
        System.loadLibrary("SuperpoweredExampleEdit");
    }

    {
        // Runs on every construction; a Handler built with no arguments needs a Looper on the
        // current thread, so a ProfileTab has to be constructed on such a thread, for example the
        // UI thread.
        new Handler();
        RequestManager.getInstance().getImageLoader();
    }

    /**
     * Id of the customer shown. It is null or empty until setScreen replaces it with the saved own
     * id, and it is written into each fetched profile as Customers_ID.
     */
    private String customerId;
    /**
     * Root in which the feed slot is looked up; when no container is given, setScreen falls back
     * to the activity's content view.
     */
    public ViewGroup container;
    private FeedTab feedTab;
    /**
     * Recreated by every loadProfile call. Its config holds the current profile JSON, and it is
     * handed to the feed through setProfile.
     */
    private CategoryPicker profileHolder;
    private boolean created = false;
    /**
     * Copied into the feed's refreshPending when setScreen runs, so it only takes effect if set
     * before that call.
     */
    public boolean isTabVisible = false;

    private LinearLayout feedContainer;

    private BaseActivity baseActivity;
    private ImageView backgroundImageView;
    private ImageView audioBioIconView, bioIconView;
    private LinearLayout recordBioLayout;
    RelativeLayout recordingBioLayout,recordingPlayLayout;
    private LinearLayout playBioLayout;
    private CircleImageView profilePhotoView;

    /**
     * Placeholder next to the bio counter: it is made INVISIBLE while a bio countdown runs, which
     * keeps its space, and GONE once a bio time is shown.
     */
    private TextView hiddenTextView;
    private TextView nameView, uniqueNameView, followersDescriptionView, followingDescriptionView;
    private ExpandableTextView statementView;
    private TextView postsCountView, followersCountView, followingCountView,
            recordCounterView, playBioCounterView;
    private ImageView verifiedIcon, starIcon;
    private LinearLayout statusPanel;
    private Button followButton, editProfileButton;
    /**
     * Decided in setScreen from whether an id was given. It selects edit versus follow button,
     * settings versus back navigation, and whether the recording gestures are wired.
     */
    private boolean isOwnProfile = false;
    /**
     * Mirrors IBlockedHim from the last bound profile and flips after each confirmed block or
     * unblock; it picks the block menu's wording and the mark that is sent.
     */
    private boolean isBlocked = false;
    private ImageButton blockButton;

    /**
     * Shared playback state of the audio bio, moved by the player callback, the menu and the
     * lifecycle methods; tap handlers branch on it to pause, resume or start a fresh player.
     */
    PlaybackState playbackState = PlaybackState.stop;

    /**
     * setupToolbar installs this on the host's back button, which shows a settings icon for the
     * own profile and a back icon otherwise.
     */
    protected View.OnClickListener settingsClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(isOwnProfile){
                        // Settings open once the profile, which holds the email, has loaded.
                        if(profileJson == null) return;
                        SettingsFragment settings = new SettingsFragment();
                        settings.setEmail(profileJson.optString("Email"));
                        ((TabActivity)baseActivity).pushFragment(settings, true, FollowersFragment.class.getSimpleName());
                        LoginRequests.trackEvent("Profile", "clickSettings", LoginRequests.buildUidPayload());
                    }else{
                        // Stops any feed audio before leaving, so it does not keep playing after
                        // the screen is popped.
                        if(feedTab != null && feedTab.audioPlayer != null) feedTab.audioPlayer.stopPlayback();
                        baseActivity.onBackPressed();
                    }
                }
            };

    protected View.OnClickListener followersClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // bindProfile attaches this listener only after profileJson is set, so the
                    // count can be read without a null check; a count of 0 opens nothing.
                    int nCount = profileJson.optInt("NumOfFollowers");
                    if(nCount > 0) {
                        // The id is placed in the activity's intent under EXTRA_ID just before the
                        // list fragment is pushed.
                        baseActivity.getIntent().putExtra(BaseListActivity.EXTRA_ID, customerId);
                        FollowersFragment followingFragment = new FollowersFragment();
                        ((TabActivity) baseActivity).pushFragment(followingFragment, true, FollowersFragment.class.getSimpleName());
                        LoginRequests.trackEvent("Profile", "clickFollowers", LoginRequests.buildUidPayload());
                    }
                }
            };


    protected View.OnClickListener followingClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same rules as the followers listener, applied to the following count and
                    // list.
                    int nCount = profileJson.optInt("NumOfFollowing");
                    if(nCount > 0) {
                        baseActivity.getIntent().putExtra(BaseListActivity.EXTRA_ID, customerId);
                        FollowingFragment followingFragment = new FollowingFragment();
                        ((TabActivity) baseActivity).pushFragment(followingFragment, true, FollowingFragment.class.getSimpleName());
                        LoginRequests.trackEvent("Profile", "clickFollowing", LoginRequests.buildUidPayload());
                    }
                }
            };

    /**
     * With no id, setScreen treats this tab as the signed-in user's own profile.
     */
    public ProfileTab(){
        customerId = null;
    }
    public ProfileTab(String cid){
        customerId = cid;
    }

    /**
     * A given container makes setScreen look for the feed slot inside it instead of in the
     * activity's content view.
     */
    public ProfileTab(String cid, ViewGroup container) {
        customerId = cid;
        this.container = container;
    }

    /**
     * baseActivity and tabHost are set first because later steps, including setupToolbar at the
     * end, go through them. The wait indicator shown here is hidden by bindProfile, or by
     * loadProfile when the fetch fails.
     */
    @Override
    public void setScreen(ActionBarHost host) {
        created = true;
        baseActivity = host.getBaseActivity();
        tabHost = host;
        baseActivity.showWait();
        // Registers for event-bus posts handled by getRecordedEvent; onBackPressed unregisters.
        EventBusProvider.getEventBus().register(this);
        if(container == null) container = (ViewGroup) baseActivity.findViewById(android.R.id.content);
        feedContainer = container.findViewById(R.id.tabFeed);
        // Each setScreen call makes a new FeedTab. The final local and its ScreenController view
        // are captured by the UI-thread runnable below.
        final FeedTab feedTab = new FeedTab(baseActivity);
        this.feedTab = feedTab;
        final ScreenController fc = feedTab;

        this.feedTab.contentView = this.container;
        this.feedTab.mode = FeedTab.FeedMode.PROFILE;
        this.feedTab.refreshPending = isTabVisible;

        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The feed's own layout is inflated here but is added to feedContainer only inside the
        // runnable.
        final RelativeLayout tabLayout = (RelativeLayout) inflater.inflate(feedTab.getState(), feedContainer, false);

        // The header is inflated with no parent; it is added to feedTab.feedHeader once the feed's
        // screen has been set up.
        View header = LayoutInflater.from(baseActivity).inflate(R.layout.profile_header_new, null);

        backgroundImageView=header.findViewById(R.id.bgphoto);

        recordBioLayout=header.findViewById(R.id.recordBio);
        playBioLayout=header.findViewById(R.id.playBio);

        recordingBioLayout=header.findViewById(R.id.recordingBioLayout);
        recordingPlayLayout=header.findViewById(R.id.recordingPlayLayout);

        bioIconView=header.findViewById(R.id.bioIcon);
        this.audioBioIconView=header.findViewById(R.id.audiobioIcon);

        final View finalHeader = header;
        // runOnUiThread runs this at once when already on the UI thread and otherwise posts it.
        // The feed's setScreen has to run before its header is attached to the list and the
        // profile header is added to it.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != feedContainer) {
                    feedContainer.removeAllViews();
                    feedContainer.addView(tabLayout);

                    fc.setScreen(ProfileTab.this);
                    feedTab.feedHeader.attachTo(feedTab.feedList);
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    feedTab.feedHeader.addView(finalHeader, p);
                }
            }
        });

        // These lookups go through the header itself, so they work whether or not the runnable
        // above has attached it yet.
        recordCounterView=header.findViewById(R.id.counter_tv);
        playBioCounterView=header.findViewById(R.id.playBioCounter);
        hiddenTextView=header.findViewById(R.id.hiddentextview);

        followButton = header.findViewById(R.id.followBtn);
        editProfileButton = header.findViewById(R.id.editProfile);
        blockButton = header.findViewById(R.id.blockbtn);

        // No id means the own profile. The saved id is used, and this tab becomes the own profile tab
        // that follow and unfollow code notifies through addFollowing.
        if (customerId == null || customerId.isEmpty()){
            customerId = AppHelper.getSavedCustomerId(baseActivity);
            isOwnProfile = true;
            AppHelper.setOwnProfileTab(this);
        }else isOwnProfile = false;

        if(isOwnProfile){
            editProfileButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);

            editProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseHeaderFragment editProfileFragment = new EditProfileFragment();
                    editProfileFragment.setHeaderEnabled(false);
                    ((TabActivity)baseActivity).pushFragment(editProfileFragment, true, EditProfileFragment.class.getSimpleName());
                    LoginRequests.trackEvent("Profile", "clickEdit", LoginRequests.buildUidPayload());
                }
            });
            // Owners cannot block themselves; INVISIBLE rather than GONE keeps the button's space
            // in the header row.
            blockButton.setVisibility(View.INVISIBLE);
        }else{
            editProfileButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
            // Starts with the plus drawable; updateFollowButton replaces it once the profile has
            // loaded.
            followButton.setBackgroundResource(R.drawable.pluse);

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing to follow until the profile has loaded.
                    if (profileJson == null) return;
                    // toggleFollow edits profileJson in place and calls back at least once. The
                    // callback keeps the tab's profile and the picker's config pointing at that
                    // object and redraws the button.
                    toggleFollow(profileJson, baseActivity, new BaseActivity.FollowCallback() {
                        @Override
                        public void onResult(JSONObject profile) {
                            profileJson = profile;
                            profileHolder.config = profile;
                            updateFollowButton(profile, followButton);
                        }
                    });
                }
            });
        }

        statusPanel = header.findViewById(R.id.statusPanel);
        profilePhotoView = header.findViewById(R.id.profileUserPhoto);
        nameView = header.findViewById(R.id.txtName);
        uniqueNameView = header.findViewById(R.id.userName);
        statementView = header.findViewById(R.id.exp_textview);
        postsCountView = header.findViewById(R.id.txtPosts);
        TextView postsDescriptionView = header.findViewById(R.id.txtPostsDescription);
        followersCountView = header.findViewById(R.id.txtFollowers);
        followersDescriptionView = header.findViewById(R.id.txtFollowersDescription);
        followingCountView = header.findViewById(R.id.txtFollowing);
        followingDescriptionView = header.findViewById(R.id.txtFollowingDescription);
        verifiedIcon = header.findViewById(R.id.prof_ver);
        starIcon = header.findViewById(R.id.prof_star);

        // Vertical gradient spanning twice the count text size, from the highlight blue to the
        // dark blue, shared by the three count views; CLAMP keeps the end colour beyond that
        // height.
        Shader textShader = new LinearGradient(0, 0, 0, postsCountView.getTextSize() * 2, ContextCompat.getColor(baseActivity, R.color.hmo_blue_hightlight_2018),
                ContextCompat.getColor(baseActivity, R.color.hmo_blue_dark_2018), Shader.TileMode.CLAMP);
        postsCountView.getPaint().setShader(textShader);
        followersCountView.getPaint().setShader(textShader);
        followingCountView.getPaint().setShader(textShader);

        final TextView noPostView = header.findViewById(R.id.noPostYet);

        // Two-step flow: a list offering Block or Unblock plus Cancel, then a yes/no confirmation.
        // Index 0 is the block choice; Cancel and dismissing do nothing.
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String blockTitle =  isBlocked? "Unblock" : "Block";
                final CharSequence[] items = {blockTitle, "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            baseActivity.showYesNoDialog("Are you sure you want to " + blockTitle.toLowerCase() + " this user?", baseActivity,
                                    "Yes, I'm Sure", "Cancel",
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Sends mark 1 when blocking and 0 when unblocking, computed
                                    // from the state before the flip below.
                                    int nMark = (isBlocked) ? 0 : 1;
                                    ServerApi.sendRequestWithInt(customerId, nMark);

                                    // The flag flips without waiting for the server, and the event
                                    // name uses the new value, so blocking logs clickBlock.
                                    isBlocked = ! isBlocked;
                                    LoginRequests.trackEvent("Profile", (isBlocked) ? "clickBlock" : "clickUnblock", LoginRequests.buildUidPayload());
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                        }
                    }
                });
                builder.show();
            }
        });

        this.statusPanel.setVisibility(View.VISIBLE);

        // Starts the background fetch. setupToolbar then runs while the name view is still empty;
        // bindProfile rewrites the title once the profile arrives and its isOwn argument is true.
        loadProfile(true);
        setupToolbar();
    }

    public void setFeedFilter(final String cid) {
        this.feedTab.removeItemById(cid);
    }

    public void setFeedKeyword(final String key) {
        this.feedTab.removeRepostById(key);
    }


    @Override
    public void start2() {
        if(feedTab != null){
            feedTab.start2();
        }
    }

    /**
     * Leaving the screen reloads the profile if the auto-refresh flag is set, redraws the counts
     * from profileJson, reapplies this screen's toolbar and ends recording mode.
     */
    @Override
    public void stop() {
        refreshIfChanged();
        refreshCounts();
        setupToolbar();
        isRecordingBio = false;
    }

    /**
     * For the own profile, a pending profile change becomes the auto-refresh flag first, so
     * refreshIfChanged reloads right away and clears it; the change flag is cleared last.
     */
    @Override
    public void destroy() {
        setupToolbar();
        if(isOwnProfile && AppHelper.isProfileChanged())AppHelper.setAutoRefresh(true);
        refreshIfChanged();
        refreshCounts();
        AppHelper.setProfileChanged(false);
    }


    /**
     * Teardown happens only if setScreen ran, since that call creates the feed and registers with
     * the event bus. The recorder is stopped on the UI thread, and any exception is printed and
     * swallowed.
     */
    @Override
    public void onBackPressed() {
        try{
            if(feedTab != null) {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(null != audioRecorder)   audioRecorder.stopRecording();
                    }
                });

                stopPlayback();

                feedTab.onBackPressed();

                EventBusProvider.getEventBus().unregister(this);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    /**
     * Feed results that arrive through this screen go straight to the feed.
     */
    @Override
    public void onResult(JSONArray list) {
        this.feedTab.onResult(list);
    }

    /**
     * Besides refreshing, scrolls the feed back to the top. A vertical snap preference of -1
     * equals LinearSmoothScroller.SNAP_TO_START, which lines up the first item's top with the
     * list's top.
     */
    @Override
    public void pause() {
        refreshIfChanged();
        refreshCounts();

        final int space = -1;
        RecyclerView.SmoothScroller gcl = new LinearSmoothScroller(baseActivity) {
            @Override
            protected int getVerticalSnapPreference() {
                return space;
            }
        };
        gcl.setTargetPosition(0);
        feedTab.layoutManager.startSmoothScroll(gcl);
    }

    /**
     * Stops any bio playback left over and marks it stopped, so the next tap builds a fresh
     * player.
     */
    @Override
    public void resume() {
        if(feedTab != null){
            feedTab.resume();
        }
        if(audioPlayer != null){
            audioPlayer.stopPlayback();
            playbackState = PlaybackState.stop;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return false;
    }

    @Override
    public void updateTitle() { }

    /**
     * Layout id this screen reports to its host; setScreen inflates the feed's layout id, not this
     * one.
     */
    @Override
    public int getState() {
        return R.layout.profile_tab;
    }

    @Override
    public void resetToolbar() {}

    /**
     * The toolbar getters forward to the host set in setScreen. The feed reaches the real toolbar
     * through them, and calling them before setScreen fails on a null host.
     */
    @Override
    public ImageButton getBackButton() {
        return tabHost.getBackButton();
    }

    @Override
    public ImageButton getMenuButton() {
        return tabHost.getMenuButton();
    }

    @Override
    public Button getSearchButton() {
        return tabHost.getSearchButton();
    }

    /**
     * Host captured in setScreen; every toolbar call goes through it.
     */
    private ActionBarHost tabHost;

    /**
     * Picks an action from AlreadyFollowing, Privacy_ID and AlreadyApproved. If already following,
     * it shows an unfollow confirmation. Otherwise, Privacy_ID "1" or empty follows at once, "2"
     * with AlreadyApproved "-1" sends a follow request, and "2" with "0" asks whether to cancel
     * the pending request. Any other combination changes nothing. The local flags change before
     * the background request starts.
     */
    public void toggleFollow(JSONObject profile, Context ctx, BaseActivity.FollowCallback cb) {


        try{
            // Unfollowing waits for the dialog; when Yes is chosen, UnfollowClickListener resets
            // the flags and calls cb again.
            if(profile.optString("AlreadyFollowing").equals("yes")){
                String  msg = "Unfollow " + profile.optString("Nickname") + "?";

                // Privacy_ID "2" profiles get the longer message, which warns that following again
                // will need a new request.
                if (profile.optString("Privacy_ID").equals("2"))
                    msg = "Unfollow " + profile.optString("Nickname") + "? \n If you decide to Unfollow, in the future you will need to request to follow " + profile.optString("Nickname") + " again";

                baseActivity.showYesNoDialog(msg, baseActivity, "Yes", "No", new UnfollowClickListener(this, profile, cb), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }else{
                Thread t;
                // optString returns an empty string for a missing key, so a profile without
                // Privacy_ID is followed directly, like Privacy_ID "1".
                if (profile.optString("Privacy_ID").equals("1") || profile.optString("Privacy_ID").isEmpty()) {
                    // Set before the thread starts, so the cb call at the end already sees the
                    // followed state.
                    profile.put("AlreadyFollowing", "yes");
                    t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the own-profile tab registers as own profile tab; it raises its
                            // following count by one.
                            ServerApi.sendRequestByMark(profile.optString("Customers_ID"));

                            if (AppHelper.getOwnProfileTab() != null)
                                AppHelper.getOwnProfileTab().addFollowing(1);
                        }
                    });
                    t.start();
                } else {
                    if (profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("-1")) {
                        // Marks the request as pending, which updateFollowButton shows with the
                        // request drawable.
                        profile.put("AlreadyApproved", "0");

                        t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ServerApi.sendRequestByName(profile.optString("Customers_ID"));
                            }
                        });
                        t.start();
                    } else if (profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("0")) {

                        String  msg = "Unfollow " + profile.optString("Nickname") + "? \n" +
                                " If you decide to Unfollow, in the future you will need to request to follow " + profile.optString("Nickname") + " again";
                        // Cancelling a pending request uses the same warning text as unfollowing;
                        // Yes runs CancelRequestClickListener, which resets AlreadyApproved to
                        // "-1".
                        baseActivity.showYesNoDialog(msg, baseActivity, "Yes", "No", new CancelRequestClickListener(this, profile, cb), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        // Runs on every path, including when only a dialog was opened, so the caller redraws from
        // the current flags; the dialog listeners call cb a second time after they change them.
        cb.onResult(profile);
    }

    /**
     * Maps the follow flags to a background. Following gives profile_following. Not following with
     * Privacy_ID "1", empty, or "2" with AlreadyApproved "-1" gives pluse. "2" with "0" gives
     * profile_req. Any other combination leaves the background unchanged.
     */
    public void updateFollowButton(JSONObject profile, TextView btn) {
        int resId;

        if(profile.optString("AlreadyFollowing").equals("yes")){
            resId = R.drawable.profile_following;
        } else {
            // && binds tighter than ||, so the last alternative means Privacy_ID "2" together with
            // AlreadyApproved "-1".
            if (profile.optString("Privacy_ID").equals("1") || profile.optString("Privacy_ID").isEmpty()
                    || profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("-1")) {
                btn.setBackground(ApplicationBase.getInstance().getResources().getDrawable(R.drawable.pluse));
                return;
            }
            if (profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("0")) {
                resId = R.drawable.profile_req;
            } else {
                return;
            }
        }
        btn.setBackgroundResource(resId);
    }

    /**
     * Called from loadProfile's background thread. View changes are posted with runOnUiThread,
     * while category loading, the feed calls and the isBlocked update run on the calling thread.
     * isOwn only decides whether the toolbar title is rewritten; loadProfile passes its reload
     * flag here.
     */
    protected void bindProfile(final JSONObject profile, final boolean isOwn) {
        // let's start loading the images
        loadProfileImages(profile);
        profileHolder.loadCategories(profile, true);
        handleProfile(profile);

        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nameView.setText(profile.optString("Nickname"));

                if (profile.optString("UniqueName").isEmpty()) uniqueNameView.setVisibility(View.GONE);
                else {
                    uniqueNameView.setVisibility(View.VISIBLE);
                    // Adds a leading @ only when it is missing: "jo" shows as "@jo", and "@jo"
                    // stays "@jo". charAt(0) cannot fail here because the empty case was handled
                    // above.
                    if(Character.valueOf(profile.optString("UniqueName").charAt(0)).compareTo(Character.valueOf('@')) != 0)
                        uniqueNameView.setText("@"+profile.optString("UniqueName"));
                    else
                        uniqueNameView.setText(profile.optString("UniqueName"));
                }
                String statement = profile.optString("Statement");
                // A literal "null" string counts as no statement, so the expandable view is hidden
                // instead of showing the word.
                if(statement.equals("null")) statement = "";
                if (statement.isEmpty()) statementView.setVisibility(View.GONE);
                else {
                    statementView.setVisibility(View.VISIBLE);
                    statementView.setText(statement);
                }

                postsCountView.setText(profile.optString("TotalNumOfSpks"));
                // Counts arrive as strings. Integer.valueOf throws on a missing or non-numeric
                // value, and formatCount shortens large numbers, for example 1234 to "1.2K".
                followersCountView.setText(formatCount(Integer.valueOf(profile.optString("NumOfFollowers"))));
                followingCountView.setText(formatCount(Integer.valueOf(profile.optString("NumOfFollowing"))));

                verifiedIcon.setVisibility(profile.optBoolean("Verified") ? View.VISIBLE : View.INVISIBLE);
                starIcon.setVisibility(profile.optBoolean("Stared") ? View.VISIBLE : View.INVISIBLE);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                baseActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // The name gets whatever width the two icons, the block button and a 60 dp margin
                // leave: on a 1080 px screen with 372 px taken by those, it may span 708 px.
                // getWidth reads 0 for views not yet laid out.
                int otherItemsSize = verifiedIcon.getWidth() + starIcon.getWidth() + blockButton.getWidth() + ValriVexUtils.dpToPx(baseActivity, 60);
                Log.i("ProfileTab", "otherSize:" + otherItemsSize);

                int screenWidth = displayMetrics.widthPixels;
                Log.i("ProfileTab", "screenWidth:" + screenWidth);

                int leftToTextView = screenWidth - otherItemsSize;
                Log.i("ProfileTab", "leftToTextView:" + leftToTextView);
                nameView.setMaxWidth(leftToTextView);

                if (isOwn) {
                    int backSize = tabHost.getBackButton().getWidth();
                    int settingsSize = tabHost.getMenuButton().getWidth();
                    // The title may use the screen width minus twice the wider side button,
                    // leaving equal room on both sides. With a 120 px back button and a 144 px
                    // menu button on a 1080 px screen, it gets 1080 minus 288, which is 792 px.
                    int maxTitleSize = screenWidth - ((settingsSize > backSize) ? settingsSize * 2 : backSize * 2);
                    tabHost.getSearchButton().setMaxWidth(maxTitleSize);
                    tabHost.getSearchButton().setText(nameView.getText().toString().toUpperCase());
                }
            }
        });

        // parseInt throws on a missing or non-numeric TotalNumOfSpks, which ends bindProfile
        // before the listeners and bio controls are wired and before the wait indicator is hidden.
        // With posts, the feed is cleared and reloaded for this profile; with none, the feed is
        // torn down and the empty state is shown.
        if(Integer.parseInt(profile.optString("TotalNumOfSpks")) > 0){
            feedTab.clearItems();
            feedTab.setProfile(profileHolder);
            feedTab.loadFeed();
        }else if(feedTab != null){
            feedTab.setProfile(profileHolder);
            feedTab.destroy();
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    feedTab.showProfileEmptyState();
                }
            });
        }

        // The count listeners are attached only now, after profileJson is set, and the wait
        // indicator from setScreen is hidden here.
        baseActivity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 followersCountView.setOnClickListener(followersClickListener);
                 followersDescriptionView.setOnClickListener(followersClickListener);

                 followingCountView.setOnClickListener(followingClickListener);
                 followingDescriptionView.setOnClickListener(followingClickListener);

                 baseActivity.hideWait();
             }
        });

        // Set before the block menu can be used, so its wording matches the server's state for
        // this profile.
        this.isBlocked = profile.optBoolean("IBlockedHim");
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // optString never returns null, so only the isEmpty test decides. A stored bio
                // switches the header to the play layout with its length on the counter; no bio
                // shows the record layouts, and only to the owner.
                if (profile.optString("SelfDesc") != null) {
                    if (!profile.optString("SelfDesc").isEmpty()) {
                        // audioBio holds the bio's URI string for playAudioBio, and bioTimeInSec
                        // holds its length in seconds, which several handlers parse with
                        // Integer.parseInt.
                        audioBio = profile.optString("SelfDesc");
                        bioTimeInSec = profile.optString("SelfDescTime");
                        boolean isOwnProfile = ProfileTab.this.isOwnProfile;

                        playBioCounterView.setVisibility(View.VISIBLE);
                        playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));
                        hiddenTextView.setVisibility(View.GONE);

                        recordBioLayout.setVisibility(View.GONE);
                        recordingBioLayout.setVisibility(View.GONE);
                        recordingPlayLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (ProfileTab.this.isOwnProfile) {
                            recordBioLayout.setVisibility(View.VISIBLE);
                            hiddenTextView.setVisibility(View.INVISIBLE);
                            recordingBioLayout.setVisibility(View.VISIBLE);
                            recordingPlayLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // Owners get hold-to-record on both the play and record areas; visitors, in the else
        // branch, get tap-to-play only.
        if(isOwnProfile){
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playBioLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap time is kept so the long-click and release handlers can
                            // ignore a hold that starts within 500 ms of the last tap.
                            lastTouchTime=System.currentTimeMillis();
                            isBioClicked=true;
                            // A tap cycles playback: playing pauses, paused resumes with a new
                            // counter timer, and stopped builds a new player for the bio. The
                            // loading icon stays until the player callback swaps in pause or play.
                            // Taps during recording mode are ignored, and that includes the click
                            // Android delivers when a hold is released, because the long-click
                            // handler returns false.
                            if (!isRecordingBio) {
                                if(getPlaybackState()==PlaybackState.play){
                                    pausePlayback();
                                }else{
                                    bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.feed_loading_progress_new));

                                    if(getPlaybackState()==PlaybackState.pause){
                                        startPlaybackTimer();
                                        resumeAudio();
                                    }else{
                                        playAudioBio(audioBio, bioTimeInSec);
                                    }
                                }
                            }
                        }
                    });

                    playBioLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            long currentTouchTime = System.currentTimeMillis();
                            // A hold that starts more than 500 ms after the last tap records over
                            // the bio: playback is paused, the state is reset to stop and
                            // recording mode begins. Without the microphone permission, the
                            // permission request is shown and nothing is recorded.
                            if (currentTouchTime - lastTouchTime > 500) {
                                isBioClicked = false;
                                if(getPlaybackState()==PlaybackState.play){
                                    pausePlayback();
                                }
                                playbackState=PlaybackState.stop;
                                isRecordingBio = true;
                                if (PermissionUtils.checkOrRequestPermissions(baseActivity, PermissionUtils.MICROPHONE_PERMISSIONS, 3)) {
                                    bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.ic_microphone));
                                    // Recording always writes to the same file on external
                                    // storage, so each new recording replaces the previous one;
                                    // mkdir creates the folder when it is missing.
                                    File file = new File(Environment.getExternalStorageDirectory() + "/Valrivex");
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }
                                    audioPath=Environment.getExternalStorageDirectory()
                                            + "/Valrivex/audiobio.mp3";
                                    // Records at sampleRate; the bio countdown caps the hold at 42
                                    // s, and its onFinish then stops the recorder.
                                    audioRecorder = new Mp3Recorder(audioPath,sampleRate);
                                    recordStartTime = System.currentTimeMillis();
                                    audioRecorder.startRecordingToFile();
                                    startBioCountdown();
                                }
                            } else {
                                isRecordingBio = false;
                            }
                            return false;
                        }
                    });

                    playBioLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View v, MotionEvent event) {
                            // The touch listener only observes: it returns false, so the view
                            // still runs its own click and long-click detection.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_MOVE:
                                    break;
                                case MotionEvent.ACTION_UP:
                                    long currentTouchTime = System.currentTimeMillis();
                                    // Release after a hold in recording mode. audioPath stays
                                    // empty until a recording has been set up, which guards the
                                    // stop calls below.
                                    if (currentTouchTime - lastTouchTime > 500 && isRecordingBio) {
                                        isBioClicked = false;
                                        if (!audioPath.isEmpty()) {
                                            recordCountdown.cancel();
                                            audioRecorder.stopRecording();

                                            long recordStopTime = System.currentTimeMillis();
                                            Boolean canUpload, delete;
                                            // A hold of 12000 ms passes the 10000 ms test and
                                            // offers only Upload. A hold of 7500 ms stops the
                                            // recorder, restores the stored bio's length and play
                                            // icon, and offers only Delete.
                                            if (recordStopTime - recordStartTime >= 10000) {
                                                canUpload = true;
                                                delete = false;
                                            } else {
                                                recordCountdown.cancel();
                                                audioRecorder.stopRecording();
                                                playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));
                                                bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                                                canUpload = false;
                                                delete = true;
                                            }
                                            showBioMenu(v, canUpload, delete, "playbio");
                                        }
                                    }
                                    break;
                                // A cancelled gesture stops the countdown and recorder if they
                                // exist and hides the counters; the case then falls through to
                                // default, which does nothing more.
                                case MotionEvent.ACTION_CANCEL:
                                    currentTouchTime = System.currentTimeMillis();
                                    if (currentTouchTime - lastTouchTime > 500) {
                                        if (recordCountdown != null) {
                                            recordCountdown.cancel();
                                        }
                                        if (audioRecorder != null)
                                            audioRecorder.stopRecording();
                                        playBioCounterView.setVisibility(View.GONE);
                                        hiddenTextView.setVisibility(View.GONE);
                                    }
                                default:
                                    break;
                            }
                            return false;
                        }
                    });

                    // Used while no bio exists. Holding starts a recording to the same file and
                    // installs the recorder status handler that sets canRecord, which the cancel
                    // branch and getRecordedEvent read.
                    recordBioLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (PermissionUtils.checkOrRequestPermissions(baseActivity, PermissionUtils.MICROPHONE_PERMISSIONS, 3)) {
                                File file = new File(Environment.getExternalStorageDirectory() + "/Valrivex");
                                if (!file.exists()) {
                                    file.mkdir();
                                }
                                audioPath=Environment.getExternalStorageDirectory()
                                        + "/Valrivex/audiobio.mp3";
                                audioRecorder = new Mp3Recorder(audioPath, sampleRate);
                                recordStartTime = System.currentTimeMillis();
                                setRecorderHandler();
                                audioRecorder.startRecordingToFile();
                                startRecordCountdown();
                            }
                            return false;
                        }
                    });
                    recordBioLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_MOVE:
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Before the first recording, audioPath is empty and a release
                                    // does nothing. Afterwards, 10 s or more of recording opens
                                    // the menu with Upload only; a shorter hold hides the counter
                                    // and shows a hint.
                                    if (!audioPath.isEmpty()) {
                                        recordCountdown.cancel();
                                        audioRecorder.stopRecording();
                                        long recordStopTime = System.currentTimeMillis();
                                        if (recordStopTime - recordStartTime >= 10000) {
                                            showBioMenu(v, true, false, "recordbio");
                                        } else {
                                            Snackbar.make(recordBioLayout, "Hold for 10 sec to record,release to post", Snackbar.LENGTH_LONG).show();
                                            recordCountdown.cancel();
                                            recordCounterView.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                // Cancellation stops whatever was started, and it shows the hint
                                // only if the recorder status handler last set canRecord.
                                case MotionEvent.ACTION_CANCEL:
                                    if (recordCountdown != null) {
                                        recordCountdown.cancel();
                                    }
                                    if (audioRecorder != null)
                                        audioRecorder.stopRecording();
                                    recordCounterView.setVisibility(View.GONE);
                                    if (canRecord) {
                                        Snackbar.make(recordBioLayout, "Hold for 10 sec to record, release to post", Snackbar.LENGTH_LONG).show();
                                    }
                                    break;

                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                }
            });
        }else {


            // The visitor's tap handler follows the same pause, resume or fresh-play cycle as the
            // owner's, but does not record the tap time.
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playBioLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isBioClicked = true;
                            if (!isRecordingBio) {
                                if(getPlaybackState() == PlaybackState.play){
                                    pausePlayback();
                                }else{
                                    bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.feed_loading_progress_new));

                                    if(getPlaybackState() == PlaybackState.pause){
                                        startPlaybackTimer();
                                        resumeAudio();
                                    }else{
                                        playAudioBio(audioBio, bioTimeInSec);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    // thread based wrapper around calling the REST api... asynchronously
    public void loadProfile(final boolean reload) {
        // Each load replaces the picker before the thread starts, so the follow callback and the
        // feed use the newest one. The reload flag is passed to bindProfile as isOwn.
        profileHolder = new CategoryPicker(baseActivity);

        Thread t = new Thread(new Runnable(){
            public void run(){
                JSONObject fetched = ServerApi.fetchObjectByString(customerId);
                // A failed fetch ends the wait and returns here without binding anything, and
                // keeps the profile of an earlier load.
                if(fetched == null){
                    baseActivity.hideWait();
                    return;
                }
                // profileJson is replaced only after a successful fetch. The id the tab was opened
                // with overwrites any Customers_ID from the server, because the follow requests
                // send that field.
                profileJson = fetched;

                profileHolder.config = profileJson;
                try{
                    profileJson.put("Customers_ID", customerId);
                }catch(Exception e){e.printStackTrace();}
                bindProfile(profileJson, reload);

                // While the profile intro flag is unset, each load of an own profile with no bio opens
                // the fullscreen prompt. Any other load sets the flag, which stops further
                // prompts.
                if(!AppHelper.isProfileIntroShown(baseActivity) && isOwnProfile && profileJson.optString("SelfDesc").equalsIgnoreCase("")){
                    Intent intent=null;
                    intent=new Intent(baseActivity, FullscreenActivity.class);
                    intent.putExtra("from","profiletab");
                    baseActivity.startActivity(intent);
                }else{
                    AppHelper.setProfileIntroShown(baseActivity, true);
                }

                // The follow button needs the loaded flags, so it is redrawn after binding; owners
                // have no follow button.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (! isOwnProfile)
                            updateFollowButton(profileJson, followButton);
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Fallback backgrounds: when there is no ProfileBgImagePath, one of these three is picked at
     * random on every bind.
     */
    int[] backgroundDrawables = {
            R.drawable.post_bg_1,
            R.drawable.post_bg_2,
            R.drawable.post_bg_3
    };

    /**
     * The photo falls back to an icon chosen by Gender_ID: 1 gives male_large_icon, 2 gives
     * female_large_icon and any other value gives other_large_icon. That icon serves as both
     * placeholder and error image.
     */
    private void loadProfileImages(final JSONObject profileJson) {
        // first load the circular user profile photo
        final int genderId=profileJson.optInt("Gender_ID");
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int imageId;
                if(genderId==1){
                    imageId=R.drawable.male_large_icon;
                }else if(genderId==2){
                    imageId=R.drawable.female_large_icon;
                }else{
                    imageId=R.drawable.other_large_icon;
                }
                String  photoPath = profileJson.optString("ProfilePicturePath");
                // An empty path becomes null; Picasso makes no request for a null path and shows
                // the placeholder.
                if (photoPath == null || photoPath.isEmpty())
                    photoPath =null;
                com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.with(baseActivity)
                        .load(photoPath);
                creator.error(imageId);
                creator.placeholder(imageId);
                creator.into(profilePhotoView);


                String bgphotoPath = ValriVexUtils.optStringOrNull(profileJson, "ProfileBgImagePath");
                Random rand = new Random();
                if (bgphotoPath == null || bgphotoPath.isEmpty()){
                    creator = com.squareup.picasso.Picasso.with(baseActivity).load(backgroundDrawables[rand.nextInt(backgroundDrawables.length)]);
                } else {
                    creator = com.squareup.picasso.Picasso.with(baseActivity).load(bgphotoPath);
                    creator.error(R.drawable.mask_edit_picture);
                    creator.placeholder(R.drawable.mask_edit_picture);
                }
                creator.into(backgroundImageView);

            }
        });

    }
    /**
     * Replaced by each new recording; onBackPressed and the cancel branches check it for null
     * before stopping it.
     */
    Mp3Recorder audioRecorder;
    /**
     * audioPath stays empty until the first recording and from then on names the same file.
     * audioBio holds the bio's URI and is empty when the profile has none.
     */
    private String audioPath = "", audioBio = "";
    private boolean isRecordingBio, isDeletePending, isUploadPending, isAudioPlaying, isBioClicked,
            canRecord, recordHeld;
    /**
     * Shared by both recording flows; release, cancel, onFinish and getRecordedEvent cancel
     * whichever countdown is current.
     */
    private CountDownTimer recordCountdown;
    private double recordedSeconds;
    private Timer playbackTimer;
    /**
     * Bio length in seconds as text, taken from the profile or from the upload reply; it is parsed
     * wherever the counter is reset.
     */
    private String bioTimeInSec;
    /**
     * Last successfully fetched profile, null until then. Follow, count and callback code edit it
     * in place.
     */
    JSONObject profileJson;
    /**
     * Recreated for each fresh play; its callback ignores events from earlier players.
     */
    private ProximityMediaPlayer audioPlayer;
    enum PlaybackState {
        stop, pause,play, loading
    }
    public enum AudioMode {
        PLAY, PAUSE
    }

    /**
     * Sample rate in Hz passed to every Mp3Recorder.
     */
    int sampleRate = 44100;
    long recordStartTime = 0;
    /**
     * Time of the owner's last tap on the play area, compared against 500 ms in the long-click and
     * release handlers.
     */
    long lastTouchTime = 0;

    /**
     * Counts the bio down while it plays. While the player reports playing, each run shows the
     * length minus the whole seconds played and schedules another task on a fresh Timer 1 ms
     * later. For example, a 30 s bio at position 12500 ms shows 18. Once playback stops the chain
     * ends, and the full length is shown again only if the position is still under one second.
     */
    class PlaybackTimerTask extends TimerTask {

        int seconds;
        public PlaybackTimerTask(int seconds) {
            this.seconds = seconds;
        }

        @Override
        public void run() {
            final int[] millis = new int[1];
            if(audioPlayer.isPlaying()){
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(audioPlayer != null){
                            int current = audioPlayer.getCurrentPosition();
                            // Integer division drops the partial second, so 12999 ms counts as 12
                            // s; the text changes only while the state is play.
                            millis[0] = seconds - (getOwner().audioPlayer.getCurrentPosition() / 1000);
                            if(playbackState==PlaybackState.play)
                                playBioCounterView.setText(ValriVexUtils.formatTimePrefix(millis[0]));
                        }
                    }
                });
                Log.d("FeedTab", "----------New Timer----------");
                playbackTimer = new Timer();
                playbackTimer.schedule(new PlaybackTimerTask(seconds), 1);
            }else {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        millis[0] = seconds - (getOwner().audioPlayer.getCurrentPosition() / 1000);
                        if(millis[0] == seconds) playBioCounterView.setText(ValriVexUtils.formatTimePrefix(seconds));
                    }
                });
            }
        }
        final ProfileTab getOwner() {
            return ProfileTab.this;
        }
    }


    /**
     * Uploads the recorded file as a multipart request carrying the InsertCustomerSelfDesc
     * function, the account uid and secret, device details and the length in seconds. On HTTP 200,
     * the reply's AudioBio and timeInSec replace the stored bio and the header moves to the play
     * layout. Key "playbio" means the request started from the play area; any other key means the
     * record area.
     */
    private void uploadAudioBio(final int  secs, final String key){
        final Map<String, okhttp3.RequestBody> data = new HashMap<>();
        okhttp3.RequestBody func = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, ApiMethods.InsertCustomerSelfDesc);
        okhttp3.RequestBody deviceType= okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getDeviceModelFull(baseActivity));
        okhttp3.RequestBody osVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsRelease(baseActivity));
        okhttp3.RequestBody appVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getAppVersion());
        okhttp3.RequestBody os_ID = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsId());
        okhttp3.RequestBody secret = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSecret(baseActivity));
        okhttp3.RequestBody uid = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSavedCustomerId(baseActivity));
        okhttp3.RequestBody timeInSec = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, String.valueOf(secs));
        data.put("func", func);
        data.put("secret", secret);
        data.put("uid",uid);
        data.put("deviceType", deviceType);
        data.put("osVersion", osVersion);
        data.put("valriVexAppVersion", appVersion);
        data.put("os_ID", os_ID);
        data.put("timeInSec", timeInSec);

        ApiClient provider = ApiClient.Factory.create();
        retrofit2.Call<okhttp3.ResponseBody> call = null;
        if(!audioPath.isEmpty()){
            final File f = new File(audioPath);
            // The file part is sent under the field name Audiopath with the file's own name.
            okhttp3.RequestBody audio = okhttp3.RequestBody.create(okhttp3.MediaType.parse(ValriVexUtils.getFileExtension(f)), f);
            call = provider.insertSelfDesc(data, okhttp3.MultipartBody.Part.createFormData("Audiopath", f.getName(), audio));
        }
        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                // Any other status code, or a reply that fails to parse, resets the state to stop:
                // the play area gets its play icon and stored length back, and the record area
                // shows its recording layout again.
                if (response.code() == 200) {
                    try{
                        // The body is read in full as text and parsed as JSON; a missing AudioBio
                        // or timeInSec throws and lands in the catch, which shows a toast.
                        String rawData=new String(response.body().bytes());
                        JSONObject obj=new JSONObject(rawData);
                        audioBio=obj.getString("AudioBio");
                        bioTimeInSec=obj.getString("timeInSec");
                        if(key.equalsIgnoreCase("playbio")){
                            playbackState=PlaybackState.stop;
                            bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                            playBioCounterView.setVisibility(View.VISIBLE);
                            hiddenTextView.setVisibility(View.GONE);
                            playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));
                        }else{
                            playbackState=PlaybackState.stop;
                            playBioCounterView.setVisibility(View.VISIBLE);
                            hiddenTextView.setVisibility(View.GONE);
                            playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));

                            recordBioLayout.setVisibility(View.GONE);
                            bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));

                            recordingBioLayout.setVisibility(View.GONE);
                            recordingPlayLayout.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        Toast.makeText(baseActivity,
                                "Oops, something went wrong.",
                                Toast.LENGTH_LONG).show();
                        if(key.equalsIgnoreCase("playbio")){
                            playbackState=PlaybackState.stop;
                            bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                            playBioCounterView.setVisibility(View.VISIBLE);
                            hiddenTextView.setVisibility(View.GONE);
                            playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));
                        }else{
                            playbackState=PlaybackState.stop;
                            recordingBioLayout.setVisibility(View.VISIBLE);
                        }
                        e.printStackTrace();
                    }


                } else {
                    if(key.equalsIgnoreCase("playbio")){
                        playbackState=PlaybackState.stop;
                        bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                        playBioCounterView.setVisibility(View.VISIBLE);
                        hiddenTextView.setVisibility(View.GONE);
                        playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));
                    }else{
                        playbackState=PlaybackState.stop;
                        recordingBioLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A network failure changes nothing, so the icons set by the menu's dismiss handler
            // remain.
            @Override
            public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {
            }
        });
    }
    /**
     * Shows the upload/delete popup after a recording. upload and delete decide which items
     * appear, and key ("playbio" or "recordbio") tells the handlers which header area to restore.
     * Any bio playback is stopped first.
     */
    @SuppressLint("RestrictedApi")
    private void showBioMenu(View v, final Boolean upload, Boolean delete, final String key) {
        androidx.appcompat.view.ContextThemeWrapper themedContext = new androidx.appcompat.view.ContextThemeWrapper(baseActivity,
                R.style.popupMenuStyle);
        // The PopupMenu supplies the inflated menu and its item listener; MenuPopupHelper, a
        // library-internal class and hence the RestrictedApi suppression, shows that same menu so
        // icons can be forced on and the popup aligns to the end.
        PopupMenu popup = new PopupMenu(themedContext, v);
        popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        if(upload)menu.findItem(R.id.upload).setVisible(true);
        else menu.findItem(R.id.upload).setVisible(false);
        if(delete)menu.findItem(R.id.delete).setVisible(true);
        else menu.findItem(R.id.delete).setVisible(false);

        if(audioPlayer!=null){
            audioPlayer.stopPlayback();
            playbackState=PlaybackState.stop;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.upload: {
                        isUploadPending = true;
                        recordCounterView.setVisibility(View.VISIBLE);
                        MediaMetadataRetriever mmr=new MediaMetadataRetriever();
                        // Upload measures the recorded file rather than the hold time: the
                        // duration in milliseconds is reduced modulo 60000 and rounded up to whole
                        // seconds, so 12345 ms gives 13 s.
                        mmr.setDataSource(audioPath);
                        String raw=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try { mmr.release(); } catch (java.io.IOException e) { }
                        double timeDif=Double.parseDouble(raw)%60000;
                        recordedSeconds = (int) Math.ceil(timeDif / 1000d);
                        uploadAudioBio((int)recordedSeconds,key);
                        break;
                    }
                    case R.id.delete: {
                        // Both choices set isUploadPending, which the dismiss handler reads to
                        // show the loading icon instead of restoring the idle one.
                        isUploadPending = true;
                        isDeletePending = false;
                        // Delete removes the bio stored on the server, not only the new recording.
                        deleteAudioBio(key);
                        break;
                    }

                    default:
                        break;
                }
                return true;
            }
        });
        final MenuPopupHelper menuHelper;
        menuHelper = new MenuPopupHelper(baseActivity, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        // Closing the menu, with or without a choice, ends recording mode and stops playback.
        // After a choice the loading icon stays until the request answers; otherwise the idle look
        // of the area named by key is restored.
        menuHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                isRecordingBio=false;
                isBioClicked=false;
                if(audioPlayer!=null){
                    audioPlayer.stopPlayback();
                    playbackState=PlaybackState.stop;
                }
                if(key.equalsIgnoreCase("playbio")){
                    if(isUploadPending){
                        isUploadPending=false;
                        bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.feed_loading_progress_new));
                    }else{
                        playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));
                        hiddenTextView.setVisibility(View.GONE);
                        bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                    }
                }else{
                    if(isUploadPending){
                        isUploadPending=false;
                        audioBioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.feed_loading_progress_new));
                    }else{
                        audioBioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.ic_microphone));
                    }
                    recordCounterView.setText("00:00");
                    if(null != recordCountdown) recordCountdown.cancel();
                    recordCounterView.setVisibility(View.GONE);
                }
            }
        });

        menuHelper.show();
    }
    private void setPlaybackState(PlaybackState state) {
        playbackState=state;
    }

    /**
     * The player is built on the UI thread and the counter timer is started right after; state
     * changes arrive through onPlaybackStateChanged.
     */
    private void playAudioBio(final String file, final String timeInSec) {
        try {
            final Uri uri = Uri.parse(file);
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioPlayer = new ProximityMediaPlayer(baseActivity, uri){
                        @Override
                        public void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {
                            // Drops callbacks from a player that has since been replaced by a
                            // newer one.
                            if(equals(audioPlayer)){
                                if(playbackState ==  3){
                                    if(playWhenReady) {
                                        isAudioPlaying = true;
                                        setPlaybackState(PlaybackState.play);

                                        bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_pause));
                                    }
                                    else {
                                        isAudioPlaying = false;
                                        setPlaybackState(PlaybackState.pause);

                                        bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                                    }
                                }else if(playbackState == 4){
                                    isAudioPlaying = false;
                                    setPlaybackState(PlaybackState.pause);
                                    bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                                    audioPlayer.pause();
                                    audioPlayer.seekTo(0);
                                }
                            }
                        }
                    };
                    startPlaybackTimer();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            releaseAudio();
        }
    }

    /**
     * Sends RemoveCustomerSelfBio with the account and device fields but no file. When the reply's
     * status is "true", both header areas return to the record layout with a microphone icon;
     * otherwise the icons are reset but the layouts are kept. Non-200 replies, parse errors and
     * network failures change nothing.
     */
    private void deleteAudioBio(final String key) {
        final okhttp3.RequestBody func = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, ApiMethods.RemoveCustomerSelfBio);
        final okhttp3.RequestBody deviceType = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getDeviceModelFull(baseActivity));
        okhttp3.RequestBody osVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsRelease(baseActivity));
        okhttp3.RequestBody appVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getAppVersion());
        okhttp3.RequestBody os_ID = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsId());
        okhttp3.RequestBody secret = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSecret(baseActivity));
        okhttp3.RequestBody uid = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSavedCustomerId(baseActivity));

        Map<String, okhttp3.RequestBody> data = new HashMap<>();
        data.put("func", func);
        data.put("deviceType", deviceType);
        data.put("osVersion", osVersion);
        data.put("valriVexAppVersion", appVersion);
        data.put("os_ID", os_ID);
        data.put("secret", secret);
        data.put("uid",uid);

        ApiClient provider = ApiClient.Factory.create();

        retrofit2.Call<okhttp3.ResponseBody> call;

        call = provider.removeSelfBio(data);

        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                if (response.code() == 200) {
                    try{
                        String rawData=new String(response.body().bytes());
                        JSONObject obj=new JSONObject(rawData);
                        if(obj.getString("status").equalsIgnoreCase("true")){
                            if(key.equalsIgnoreCase("playbio")){
                                playBioCounterView.setText("00:00");
                                playBioCounterView.setVisibility(View.GONE);
                                hiddenTextView.setVisibility(View.GONE);
                                audioBioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.ic_microphone));
                                recordBioLayout.setVisibility(View.VISIBLE);
                                recordingBioLayout.setVisibility(View.VISIBLE);
                                recordingPlayLayout.setVisibility(View.GONE);
                            }else{
                                recordCounterView.setText("00:00");
                                recordCounterView.setVisibility(View.GONE);
                                audioBioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.ic_microphone));
                                recordBioLayout.setVisibility(View.VISIBLE);
                                recordingBioLayout.setVisibility(View.VISIBLE);
                                recordingPlayLayout.setVisibility(View.GONE);
                            }
                        }else{
                            if(key.equalsIgnoreCase("playbio")){
                                hiddenTextView.setVisibility(View.GONE);
                                playBioCounterView.setVisibility(View.GONE);
                                bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
                            }else{
                                hiddenTextView.setVisibility(View.INVISIBLE);
                                recordCounterView.setVisibility(View.GONE);
                                audioBioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.ic_microphone));
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Shortens counts above 999 to K or M with one decimal, dropping the decimal when it would be
     * 0: 1050 gives "1K", 1234 gives "1.2K" and 2500000 gives "2.5M". Division truncates, so 1999
     * gives "1.9K"; 999 and below are shown as they are.
     */
    private String formatCount(int followersCount) {
        String str;
        if (followersCount > 999999) {
            if (followersCount % 1000000 < 100000) {
                str = (followersCount / 1000000) + "M";
            } else {
                str = (float)(followersCount / 100000) / 10d + "M";
            }
        } else if (followersCount > 999) {
            if (followersCount % 1000 < 100) {
                str = (followersCount / 1000) + "K";
            } else {
                str = (float)(followersCount / 100) / 10d + "K";
            }
        } else {
            str = "" + followersCount;
        }
        return str;
    }


    /**
     * Formats a count below 100 as 00:SS, adding a leading zero to a single digit: 5 gives "00:05"
     * and 41 gives "00:41".
     */
    private String formatSeconds(int sec) {

        String str = String.valueOf(sec);
        if (str.length() == 1) str = "0" + str;
        str = "00:" + str;

        return str;
    }

    /**
     * Called from stop, pause and destroy. The reload it starts runs in the background, and the
     * flag is cleared immediately, not when the reload finishes.
     */
    public void refreshIfChanged() {

        // check the flag
        if (AppHelper.isAutoRefresh()){
            // refresh from the server
            loadProfile(true);

            // reset the flag
            AppHelper.setAutoRefresh(false);
        }
    }

    /**
     * Points the host's toolbar at this screen: the back button becomes settings for the owner and
     * back otherwise, the title shows the name in upper case, and tapping the title scrolls the
     * feed to the top. It needs setScreen to have run, because it uses tabHost and nameView.
     */
    public void setupToolbar() {
        tabHost.getBackButton().setVisibility(View.VISIBLE);
        tabHost.getBackButton().setImageResource(isOwnProfile ? R.drawable.settings_btn_selector : R.drawable.back_btn);
        tabHost.getBackButton().setOnClickListener(settingsClickListener);

        tabHost.getMenuButton().setImageResource(R.drawable.drive_btn);

        tabHost.getSearchButton().setBackgroundResource(R.color.transparent);
        tabHost.getSearchButton().setText(nameView.getText().toString().toUpperCase());
        tabHost.getSearchButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedTab.feedList.smoothScrollToPosition(0);
            }
        });

        if(feedTab != null){
            feedTab.updateHeaderButtons();
        }
    }

    /**
     * Redraws the three counts from profileJson on the UI thread. If no profile has loaded or a
     * count is not numeric, the exception is printed and the views keep their text.
     */
    public void refreshCounts() {
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    followersCountView.setText(formatCount(Integer.valueOf(profileJson.optString("NumOfFollowers"))));
                    followingCountView.setText(formatCount(Integer.valueOf(profileJson.optString("NumOfFollowing"))));
                    postsCountView.setText(profileJson.optString("TotalNumOfSpks"));
                } catch(Exception e) {e.printStackTrace();}
            }
        });
    }

    public void addFollowing(int numToAdd) {
        // A profile that has not loaded has no count to adjust; its next load brings it.
        if (profileJson == null) return;
        try{
            // The count is read as a string and written back as an int, which optString turns into
            // text again on the next read; "12" plus 1 becomes 13.
            profileJson.put("NumOfFollowing", Integer.parseInt(profileJson.optString("NumOfFollowing")) + numToAdd);
            refreshCounts();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as addFollowing, applied to the post count; a profile that has not loaded yet is
     * skipped.
     */
    public void addSpeakCount(int numToAdd) {
        if (profileJson == null) return;
        try{
            profileJson.put("TotalNumOfSpks", Integer.parseInt(profileJson.optString("TotalNumOfSpks")) + numToAdd);
            refreshCounts();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleProfile(JSONObject profile) {
    }

    /**
     * Called when building a player fails.
     */
    protected void releaseAudio() {
        if(!audioBio.isEmpty()||getPlaybackState()==PlaybackState.stop){
            audioPlayer.stopPlayback();
        }
    }

    /**
     * Stops and releases the player, then restores the full bio length and the play icon;
     * onBackPressed relies on this.
     */
    private void stopPlayback() {
        if(audioPlayer != null){
            audioPlayer.stopPlayback();
            audioPlayer.release();
            playbackState = PlaybackState.stop;
            playBioCounterView.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(bioTimeInSec)));
            bioIconView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.blue_play));
        }
    }

    protected void pausePlayback() {
        if(audioPlayer != null){
            audioPlayer.pause();
        }
    }

    /**
     * Assumes a player exists; callers reach it only from the pause state, which only the player
     * callback sets.
     */
    protected void resumeAudio() {
        audioPlayer.start();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Starts the counter chain: the first PlaybackTimerTask runs after 1 ms with the bio length
     * parsed from bioTimeInSec.
     */
    protected void startPlaybackTimer() {
        playbackTimer = new Timer();
        playbackTimer.schedule(new PlaybackTimerTask(Integer.parseInt(bioTimeInSec)), 1);
    }
    /**
     * Handles the recorder's status messages on the thread that installs the handler: what 1
     * clears canRecord and sets recordHeld, what 0 does the reverse, and other values are ignored.
     */
    private void setRecorderHandler(){
        audioRecorder.setStatusHandler(new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        canRecord = false;
                        recordHeld = true;
                        break;
                    case 0:
                        canRecord = true;
                        recordHeld = false;
                        break;
                }
            }
        });
    }
    /**
     * Counts down on the record counter, ticking every 200 ms and showing the whole seconds left,
     * for example 00:30 with 30500 ms to go. After 42 s, onFinish stops the recorder even if the
     * finger is still down.
     */
    private void startRecordCountdown() {
        recordCounterView.setVisibility(View.VISIBLE);
        recordCountdown = new CountDownTimer(42000, 200) {
            public void onTick(long millisUntilFinished) {
                recordCounterView.setText(formatSeconds((int) (millisUntilFinished / 1000)));
            }

            public void onFinish() {
                recordCountdown.cancel();
                audioRecorder.stopRecording();
            }
        }.start();
    }
    /**
     * Same countdown as startRecordCountdown, shown on the play counter when recording over an
     * existing bio; hiddenTextView becomes INVISIBLE so its space is kept.
     */
    private void startBioCountdown() {
        playBioCounterView.setVisibility(View.VISIBLE);
        hiddenTextView.setVisibility(View.INVISIBLE);
        recordCountdown = new CountDownTimer(42000, 200) {
            public void onTick(long millisUntilFinished) {
                playBioCounterView.setText(formatSeconds((int) (millisUntilFinished / 1000)));
            }

            public void onFinish() {
                recordCountdown.cancel();
                audioRecorder.stopRecording();
            }
        }.start();
    }
    /**
     * Receives String posts from the event bus between setScreen and onBackPressed; the text
     * itself is not read. When the recorder status last set canRecord, it stops recording and the
     * countdown on the UI thread and hides the counters, leaving the record counter visible only
     * when a bio exists.
     */
    @Subscribe
    public void getRecordedEvent(String str) {
            if(canRecord) {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        audioRecorder.stopRecording();
                        if (recordCountdown != null) {
                            recordCountdown.cancel();
                        }
                        if (audioBio.isEmpty())
                            recordCounterView.setVisibility(View.GONE);
                        playBioCounterView.setVisibility(View.GONE);
                        hiddenTextView.setVisibility(View.GONE);
                    }
                });
            }
    }
}
