/*
 * Drives one scrolling feed screen of posts. It asks ServerApi for JSON arrays, turns each object
 * into a FeedItem through createItem, keeps them in the items vector that FeedAdapter also reads,
 * and shows them in feedList. The mode, postId, hashtag and profileData choose the request: the
 * main feed, a single post, a hashtag, or one user's profile. Paging sends the id of the last item
 * as a cursor. Playback runs from playItem through PlayUrlCallback and PlayerStartTask, which
 * installs a PlaybackStateListener as audioPlayer; the resumePending flag lets a stop or pause
 * issued during the URL fetch cancel the start. setScreen must run before most other methods,
 * since it assigns the static hostActivity, appSettings, the views and the adapter, and it
 * subscribes to the EventCenter events that start2 removes.
 */
package com.valrivex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.GestureDetectorCompat;

import com.valrivex.FeedAdapter.FeedItem;
import com.valrivex.FeedAdapter.FeedListener;
import com.valrivex.FeedAdapter.PlayState;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.api.ServerApi.ResultCallback;
import com.valrivex.applink.AppLinkService;
import com.valrivex.core.ActionBarHost;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.EventCenter;
import com.valrivex.core.ScreenController;
import com.valrivex.fragments.BaseHeaderFragment;
import com.valrivex.fragments.DialogScreenFragment;
import com.valrivex.fragments.FeedFragment;
import com.valrivex.fragments.LikesFragment;
import com.valrivex.fragments.TrendingFragment;
import com.valrivex.storage.CategoryPicker;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.CustomSwipeToRefresh;
import com.valrivex.utils.EndlessScrollListener;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.ProximityMediaPlayer;
import com.valrivex.utils.RecyclerViewHeader;
import com.valrivex.utils.SwipeGestureListener;
import com.valrivex.utils.WrapContentLinearLayoutManager;

import java.util.Random;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented interfaces bring in the row callbacks called by FeedAdapter (onPlayClick,
 * onLikeClick and the like), the page callback onResult that ServerApi calls with `this`, screen
 * calls such as setScreen, resume and onHide, and onEvent for EventCenter events.
 */
public class FeedTab implements
        FeedListener,
        JsonArrayCallback,
        ScreenController,
        EventCenter.EventListener {
	
	/**
	 * REGULAR covers the main, single-post and hashtag feeds, which postId and hashtag tell apart.
	 * PROFILE lists the posts of the user in profileData. setPostMode sets POST, but createItem
	 * still builds those items as REGULAR, so loadItemDetails takes its REGULAR branch for them.
	 */
	public enum FeedMode {
		REGULAR, PROFILE, POST
	}
	
	/**
	 * Bound to the host's back button in REGULAR mode by setScreen and updateHeaderButtons.
	 * Tapping it clears and reloads the feed and logs clickRefresh under the current screenName.
	 */
	protected View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refresh();
            LoginRequests.trackEvent(screenName,"clickRefresh",LoginRequests.buildUidPayload());
        }
    };
	
	/**
	 * JSON field names of a server post, most also reused as Intent extra keys when a post is
	 * handed to another screen. For a repost, createItem prepends "Base" to several of them to
	 * read the reposted original, e.g. BaseNickname for the original author.
	 */
	public static String nicknameKey = "Nickname";
	public static String spkTypeIdKey = "SpkType_ID";
	public static String spkDateAddedKey = "SpkDateAdded";
	public static String spkTimeSecKey = "SpkTimeSec";
	public static String profilePicturePathKey = "ProfilePicturePath";
	public static String spksIdKey = "Spks_ID";
	public static String spkUrlToPlayKey = "spkUrlToPlay";
	public static String numOfCommentsKey = "NumOfComments";
	public static String numOfLikesKey = "NumOfLikes";
	public static String genderIdKey = "Gender_ID";
	public static String customersIdKey = "Customers_ID";
	public static String isHiddenKey = "isHidden";
	public static String numOfHearingSpkKey = "NumOfHearingSpk";
	public static String isMyPostKey = "isMyPost";
	public static String spkTypeKey = "spkType";
	public static String privacyIdKey = "Privacy_ID";
	public static String verifiedKey = "Verified";
	public static String starredKey = "Stared";
	public static String isRepostKey = "IsRepost";
	public static String alreadyLikedKey = "AlreadyLiked";
	public static String lifetimeKey = "Lifetime";
	public static String spkSubTypeIdKey = "SpkSubType_ID";
	public static String spkDescriptionAndTagsKey = "SpkDescriptionAndTags";
	public static String repostDescriptionAndTagsKey = "RepostDescriptionAndTags";
	public static String imagePathKey = "ImagePath";
	public static String defaultImgKey = "DefaultImg";
	public static String repostSpksIdKey = "Repost_Spks_ID";
	public static String feedSourceKey = "feedSource";
	public static String postIndexKey = "postIndex";

	/**
	 * Filled by the background fetch in setupRecordingStrip with the recording topics that
	 * showTopic cycles through, and indexed by topicIndex. It stays null until that fetch returns.
	 */
	protected JSONArray suggestedPosts;
	/**
	 * Static, so every FeedTab and the playback helpers (PlayUrlCallback, PlayerStartTask) share
	 * the activity most recently passed to any setScreen.
	 */
	public static BaseActivity hostActivity;
    /**
     * Replaced by PlayerStartTask on each fresh play. PlaybackStateListener acts only while it is
     * still the object held here, so callbacks from an older player are ignored once a newer one
     * is installed. Null before the first play.
     */
    public ProximityMediaPlayer audioPlayer;
    /**
     * The same vector is passed to FeedAdapter, so the adapter reads it while this class appends
     * and removes from network callbacks and worker threads. Vector synchronizes each single call,
     * but a sequence of calls is not atomic. Each change needs an adapter notify on the UI thread.
     */
    private Vector<FeedItem> items = new Vector<FeedItem>();
    /**
     * Set by setCurrentItem and kept after a stop, so onPlayClick can stop or resume it
     * later.
     */
    FeedItem currentItem;
    /**
     * Set once setScreen has run; reported by isCreated.
     */
    private boolean created = false;
    /**
     * Guard for refresh. refresh sets it, and refreshAdapter clears it once a page has been shown.
     */
    protected boolean loading = false;
    /**
     * Must be set through setProfile or setPostMode before setScreen, because setScreen passes it
     * to FeedAdapter and picks the loading and header flow from it.
     */
    FeedMode mode = FeedMode.REGULAR;
    CategoryPicker profileData = null;
    /**
     * When set, loadFeed fetches only this post with fetchArrayAsyncByString, and loadItemDetails
     * stops paging. Set through setPostId before setScreen.
     */
    private String postId = null;
    /**
     * When set and postId is null, the feed pages through posts for this tag. Each page passes the
     * id of the last post (or repost) as its cursor, starting from "-1".
     */
    private String hashtag = null;
    /**
     * Whole seconds, for the 2-second throttle in onMenuClick. -1 means no click has
     * happened yet.
     */
    private long lastClickTime = -1;
    /**
     * First visible row, saved before leaving for comments, repost, share or recording. destroy
     * scrolls back to it and resets it to -1.
     */
    private int lastPosition = -1;
    /**
     * Seconds since the epoch at which the topic fetch in setupRecordingStrip returned.
     */
    private long lastTopicsFetchTime;
    /**
     * Loaded in setScreen. createItem uses it to map a post's SpkType_ID to a category name and
     * type. It also holds the ShowSuggestedPosts and ShowRecordingInFeed switches.
     */
    NotificationSettings appSettings;

    public RecyclerView feedList;
    /**
     * The host's menu button, reused as the drive-mode toggle and shown only while the feed has
     * items. A pending auto-play is fired by calling its click handler.
     */
    public ImageButton driveModeButton;
    /**
     * The host's back button, taken over in REGULAR mode to refresh the feed.
     */
    public ImageButton postButton;
    CustomSwipeToRefresh swipeRefresh;
	/**
	 * Triggers paging near the end of the list. clearItems resets it so its page counting starts
	 * over after a refresh.
	 */
	EndlessScrollListener scrollListener;
	FeedAdapter feedAdapter;
    /**
     * Receives the recording strip in showRecordingStrip.
     */
    RecyclerViewHeader feedHeader;
	WrapContentLinearLayoutManager layoutManager;
	/**
	 * Set when an auto-play pending value of "1" is consumed. The next refreshAdapter, or a
	 * destroy that finds adapter rows, clicks driveModeButton once and clears it.
	 */
	public boolean refreshPending = false;

    /**
     * Overlays chosen by updateEmptyState and onResult: the first-time layout for an empty main
     * feed, the profile version for an empty profile, and the error layout for a hidden single
     * post.
     */
    private LinearLayout firstTimeLayout;
    private LinearLayout firstTimeProfileLayout;
    private LinearLayout errorLayout;
    private TextView firstTimeName;

	//Recording Strip
    TextSwitcher topicSwitcher;
    SwipeGestureListener topicSwipeListener;
    private GestureDetectorCompat gestureDetector;
    ImageButton recordButton;
    View recordingView;
    LinearLayout recordStripLayout;
    /**
     * Set by the first tap on the strip so repeat taps do not open RecordActivity again. resume
     * clears it.
     */
    private boolean recordClickBusy;
    /**
     * Position of the shown topic in suggestedPosts. It wraps at both ends on swipes and moves
     * forward every 5 seconds.
     */
    int topicIndex = 0;
    /**
     * Pixel sizes read from dimension resources in setupRecordingStrip and applied as
     * AbsoluteSizeSpan in showTopic.
     */
    int topicDescTextSize;
    int topicHashTextSize;
    /**
     * Created once in setScreen with container. updateHeaderButtons attaches it to the container;
     * onBackPressed and onHide detach it.
     */
    DriveModeController driveMode;
    /**
     * Zero means unset, and setScreen then uses R.id.driveModeContainer. setProfile chooses the
     * profile container instead.
     */
    int containerId;
    FrameLayout container;
	private ActionBarHost hostTab;
	public ViewGroup contentView = null;
	/**
	 * True after any pause, stop or hide. PlayUrlCallback drops a fetched URL while it is true, so
	 * a stop that lands during the fetch prevents playback. playItem and setCurrentItem clear it.
	 */
	boolean resumePending;
	public String screenName = "Feed";
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this tab. It runs the
	 * 5-second topic rotation, and showTopic empties its queue before each post so only one
	 * rotation is pending.
	 */
	Handler handler = new Handler();

	/**
	 * Builds one FeedItem from a server post. For a repost (IsRepost true), the author fields come
	 * from the Base-prefixed original and the unprefixed fields describe the reposter; for
	 * example, BaseNickname names the author and Nickname the reposter. In PROFILE mode the
	 * author, or for reposts the reposter, is taken from profileData instead. inx becomes
	 * item.index, which onPlayClick later passes to stopItem as the row position.
	 */
	private FeedItem createItem(int inx, JSONObject obj, boolean promoted){
		JSONArray comments = new JSONArray();
		JSONArray likers = new JSONArray();
		String repostPrefix = "";
		boolean isRepost = false;
		// A true IsRepost switches every prefixed lookup below to the reposted original's fields.
		if(obj.optString(isRepostKey) != null && obj.optBoolean(isRepostKey)){
			repostPrefix = "Base";
			isRepost = true;
		}
		
		int mediaType = 0;
		String mediaTypeStr = "";
		
		// Category name and type are looked up in appSettings by SpkType_ID. mediaType is later
		// sent with the play-URL, like and unlike requests.
		if(obj.optString(spkTypeIdKey) != null){
			mediaTypeStr = appSettings.getCategoryName(obj.optString(spkTypeIdKey));
			mediaType = appSettings.getCategoryType(obj.optString(spkTypeIdKey));
		}
		
		// Comments and likers are read with the same prefix, so a repost shows the original's
		// lists. Both fall back to empty arrays when the builder returns null.
		if(AppHelper.buildCommentsArray(obj, appSettings, repostPrefix) != null)
			comments = AppHelper.buildCommentsArray(obj, appSettings, repostPrefix);
		
		if(AppHelper.buildLikesArray(obj, appSettings, repostPrefix) != null)
			likers = AppHelper.buildLikesArray(obj, appSettings, repostPrefix);
		
		String nickname = "";
		if(obj.optString(repostPrefix + nicknameKey) != null)
			nickname = obj.optString(repostPrefix + nicknameKey);
		
		String profileImagePath = "";
		if(ValriVexUtils.optStringOrNull(obj, repostPrefix + profilePicturePathKey) != null)
			profileImagePath = ValriVexUtils.optStringOrNull(obj, repostPrefix + profilePicturePathKey);
		
		int gender = obj.optInt(repostPrefix + genderIdKey);
		String customersId = "";
		if(obj.optString(repostPrefix + customersIdKey)!= null)
			customersId = obj.optString(repostPrefix + customersIdKey);
		// Unprefixed fields. For a repost they describe the reposter; for a plain post they repeat
		// the author.
		String repostUser = "";
		if(obj.optString(nicknameKey) != null)
			repostUser = obj.optString(nicknameKey);
		
		String repostCustomersId = "";
		if(obj.optString(customersIdKey) != null)
			repostCustomersId = obj.optString(customersIdKey);
		
		String repostImage = "";
		if(ValriVexUtils.optStringOrNull(obj, profilePicturePathKey) != null)
			repostImage = ValriVexUtils.optStringOrNull(obj, profilePicturePathKey);
		
		String postImage = "";
		if(ValriVexUtils.optStringOrNull(obj, repostPrefix + imagePathKey) != null)
			postImage = ValriVexUtils.optStringOrNull(obj, repostPrefix + imagePathKey);
		
		// Profile pages take identity from the profile config rather than from each post. For a
		// repost, the profile owner is the reposter, so only the repost fields keep the profile
		// values and the author fields go back to the Base-prefixed original.
		if(mode == FeedMode.PROFILE){
			nickname = profileData.config.optString(nicknameKey);
			profileImagePath = ValriVexUtils.optStringOrNull(profileData.config, profilePicturePathKey);
			gender = profileData.config.optInt(genderIdKey);
			repostCustomersId = profileData.config.optString(customersIdKey);
			customersId = profileData.config.optString(customersIdKey);
			if(obj.optBoolean(isRepostKey)){
				repostUser = profileData.config.optString(nicknameKey);
				repostImage = ValriVexUtils.optStringOrNull(profileData.config, profilePicturePathKey);
				nickname = obj.optString(repostPrefix + nicknameKey);
				customersId = obj.optString(repostPrefix + customersIdKey);
				profileImagePath = ValriVexUtils.optStringOrNull(obj, repostPrefix + profilePicturePathKey);
			}
		}
		
		// Each item gets its own unattached ProgressBar. Its maximum is the post length in
		// SpkTimeSec.
		ProgressBar pb = new ProgressBar(hostActivity);
		pb.setMax(obj.optInt(spkTimeSecKey));
		
		int postTypeId = obj.optInt(privacyIdKey);
		
		// Formatted date of the original post. A formatting failure is printed and leaves the date
		// empty instead of dropping the item.
		String plainTimestamp = "";			
		if(obj.optString(repostPrefix + spkDateAddedKey) != null)
			try {
				plainTimestamp = ValriVexUtils.formatDate(obj.optString(repostPrefix + spkDateAddedKey));
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		// The overflow menu appears only on the signed-in user's own content: an original post
		// they wrote, or a repost they made.
		boolean showOverflow = ((!isRepost && customersId.equals(AppHelper.getSavedCustomerId(hostActivity))) || (isRepost && repostCustomersId.equals(AppHelper.getSavedCustomerId(hostActivity))));

		// A missing or JSON-null description gives an empty title.
		String repostTitle = !obj.isNull(repostDescriptionAndTagsKey) ? obj.optString(repostDescriptionAndTagsKey) : "";
		String postTitle = !obj.isNull(spkDescriptionAndTagsKey) ? obj.optString(spkDescriptionAndTagsKey) : "";
		// The two constructor calls differ only in the feed type argument: POST mode passes
		// REGULAR, and every other mode passes its own mode. Any change to the field list has to
		// be made in both.
		if (mode == FeedMode.POST) {
			FeedMode fm = FeedMode.REGULAR;
			return feedAdapter.new FeedItem(
					inx,
					fm,
					mediaType,
					nickname,
					mediaTypeStr,
					postTitle,
					obj.optString(repostPrefix + spkDateAddedKey),
					obj.optInt(spkTimeSecKey),
					obj.optString(repostPrefix + spksIdKey),
					obj.optInt(spkTypeIdKey),
					comments,
					likers,
					obj.optInt(repostPrefix + numOfCommentsKey),
					obj.optInt(repostPrefix + numOfLikesKey),
					gender,
					customersId,
					obj.optBoolean(repostPrefix + alreadyLikedKey),
					pb, 
					obj.optInt(spkTimeSecKey),
					obj.optInt(numOfHearingSpkKey),
					postTypeId,
					obj.optBoolean(repostPrefix + starredKey),
					obj.optBoolean(repostPrefix + verifiedKey),
					obj.optBoolean(isRepostKey),
					repostUser,
					repostTitle,
					ValriVexUtils.formatDate(obj.optString(spkDateAddedKey)),
					repostCustomersId,
					obj.optString(spksIdKey),
					plainTimestamp,
					obj.optInt(lifetimeKey),
					obj.optInt(spkSubTypeIdKey),
					profileImagePath,
					repostImage,
					postImage,
					obj.optInt(defaultImgKey),
					showOverflow,
					promoted);
		}
		else{
			return feedAdapter.new FeedItem(
					inx,
					mode,
					mediaType,
					nickname,
					mediaTypeStr,
					postTitle,
					obj.optString(repostPrefix + spkDateAddedKey),
					obj.optInt(spkTimeSecKey),
					obj.optString(repostPrefix + spksIdKey),
					obj.optInt(spkTypeIdKey),
					comments,
					likers,
					obj.optInt(repostPrefix + numOfCommentsKey),
					obj.optInt(repostPrefix + numOfLikesKey),
					gender,
					customersId,
					obj.optBoolean(repostPrefix + alreadyLikedKey),
					pb, 
					obj.optInt(spkTimeSecKey),
					obj.optInt(numOfHearingSpkKey),
					postTypeId,
					obj.optBoolean(repostPrefix + starredKey),
					obj.optBoolean(repostPrefix + verifiedKey),
					obj.optBoolean(isRepostKey),
					repostUser,
					repostTitle,
					ValriVexUtils.formatDate(obj.optString(spkDateAddedKey)),
					repostCustomersId,
					obj.optString(spksIdKey),
					plainTimestamp,
					obj.optInt(lifetimeKey),
					obj.optInt(spkSubTypeIdKey),
					profileImagePath,
					repostImage,
					postImage,
					obj.optInt(defaultImgKey),
					showOverflow,
					promoted);
		}

	}	
	
	 /**
	  * Subscribes to the event bus when the tab is built. setScreen checks isRegistered before it
	  * registers again.
	  */
	 public FeedTab(Context context) {
		AppHelper.loadConfig(hostActivity).settings.optInt("PopularRefreshInterval", 300);
		EventBusProvider.getEventBus().register(this);
	}
	
	/**
	 * Binds this tab to the host's views and starts it. It finds the layouts, builds FeedAdapter
	 * over items, wires paging, header buttons and drive mode, loads the first page unless in
	 * PROFILE mode, and subscribes to events. setProfile, setPostId, setHashtag or setPostMode
	 * must be called first, because mode and the filters are read here.
	 */
	@Override
	public void setScreen(ActionBarHost tab) {	
		created = true;
		// hostActivity is assigned inside the call, so loadConfig receives the new activity.
		appSettings = AppHelper.loadConfig(hostActivity = tab.getBaseActivity());
		hostTab = tab;
		if (containerId == 0)
			containerId = R.id.driveModeContainer;
		// A caller may set contentView beforehand; otherwise the activity's root content view is
		// searched.
		if (contentView == null)
			contentView = (ViewGroup) hostActivity.findViewById(android.R.id.content);
		swipeRefresh = (CustomSwipeToRefresh) contentView.findViewById(R.id.activity_main_swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {		
			@Override
			public void onRefresh() {
				// Other subscribers get a "refresh" string event before this tab reloads itself.
				EventBusProvider.getEventBus().post("refresh");
				refresh();
			}
		});
		feedList = (RecyclerView) contentView.findViewById(R.id.feedListView);
		firstTimeLayout = (LinearLayout) contentView.findViewById(R.id.firstTimeLayout);
		firstTimeProfileLayout = (LinearLayout) contentView.findViewById(R.id.firstTimeProfileLayout);
		firstTimeName = (TextView) contentView.findViewById(R.id.txtNameFirstTimeProfile);
		errorLayout = (LinearLayout) contentView.findViewById(R.id.errorLayout);
		TextView txtError = (TextView)contentView.findViewById(R.id.errorTxt);
        container = (FrameLayout) contentView.findViewById(containerId);
        firstTimeLayout.setVisibility(View.GONE);
        firstTimeProfileLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        LayoutInflater inflater1 =(LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater1.inflate(R.layout.loading_footer, null,false);
	    // The adapter reads the same items vector this class changes, so each change here must be
	    // followed by a notify call on the UI thread.
	    feedAdapter = new FeedAdapter(hostActivity, items, this, mode,profileData) {};
        // The home feed shows the trending-profiles strip among its first posts.
        if (mode == FeedMode.REGULAR && postId == null && hashtag == null)
            feedAdapter.setFooterConfig(2, 5);
		layoutManager = new WrapContentLinearLayoutManager(hostActivity);
        feedList.setLayoutManager(layoutManager);
        // Pages when the list nears its end. The last data item is at adapter position
        // totalItemsCount - 1, shifted down by the prefix rows the adapter puts before it; with 21
        // rows and 1 prefix row this is items index 19. That item's id becomes the cursor, and the
        // request starts on a new thread.
        scrollListener = new EndlessScrollListener(layoutManager){
            @Override
            public void onLoadMore(int page, final int totalItemsCount, RecyclerView view) {
                // Counts of 0 or 1 do not page, so a lone row never triggers a request.
                if (totalItemsCount > 1) {
                    feedAdapter.setLoading(true);
                    items.size();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception, including an index out of range after the list was
                            // cleared, is only printed.
                            try {
                                loadItemDetails(items.get(totalItemsCount - 1 - feedAdapter.getPrefixCount()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
		};
		feedList.addOnScrollListener(scrollListener);

		feedList.setHasFixedSize(true);

		feedList.getRecycledViewPool().setMaxRecycledViews(-1, 2);
		feedList.getRecycledViewPool().setMaxRecycledViews(1, 10);
		// Returning true lets change animations rebind the existing ViewHolder. Partial updates
		// such as notifyItemChanged(pos, 1) then update the row in place instead of crossfading a
		// copy.
		DefaultItemAnimator ica = new DefaultItemAnimator(){
			@Override
			public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
				return true;
			}
		};
		feedList.setItemAnimator(ica);
		
		feedList.setAdapter(feedAdapter);

		//Records Strip Header
		feedHeader = (RecyclerViewHeader) contentView.findViewById(R.id.feedHeader);

		// The menu button starts invisible; updateEmptyState and updateHeaderButtons show it once
		// items exist.
		driveModeButton = tab.getMenuButton();
		if (driveModeButton != null) {
			driveModeButton.setVisibility(View.INVISIBLE);
			driveModeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (driveMode != null)
						driveMode.toggleDrive();
				}
			});
		}
		// Only the main, single-post and hashtag feeds turn the back button into a refresh button.
		if (mode == FeedMode.REGULAR) {
			postButton = tab.getBackButton();
			if (postButton != null) {
				postButton.setOnClickListener(refreshClickListener);
			}
		}
		updateHeaderButtons();

		// Profile feeds request nothing here. The other modes load page one, and only the main
		// feed, with no postId and no hashtag, gets the recording strip.
		if(mode != FeedMode.PROFILE){
			loadFeed();

			//setup topic sliding list
			if(postId == null && hashtag == null) {
				setupRecordingStrip();
			}
		}
		if (driveMode == null) {
            driveMode = new DriveModeController(this, container);
        }
        // Clears a pending auto-refresh flag, so the first resume after setup does not reload the
        // feed a second time.
        AppHelper.setAutoRefresh(false);
        // An auto-play pending value of "1" is consumed here. It is reset to "0" and becomes one pending
        // drive-mode click.
        if (AppHelper.getAutoPlayPending().equals("1")) {
            refreshPending = true;
            AppHelper.setAutoPlayPending("0");
        }
        // The four EventCenter registrations are removed again in start2. onEvent routes what
        // arrives.
        EventCenter.getInstance().addListener(this, EventCenter.POST_DELETED);//registering the event-listener
        EventCenter.getInstance().addListener(this, EventCenter.REPOST_DELETED);
        EventCenter.getInstance().addListener(this, EventCenter.POST_IMAGE_CHANGED);
        EventCenter.getInstance().addListener(this, EventCenter.COMMENT_COUNT_CHANGED);
        // The constructor already registered, so this registers again only after a start2 has
        // unregistered the tab.
        if (!EventBusProvider.getEventBus().isRegistered(this))
            EventBusProvider.getEventBus().register(this);
    }

	/**
	 * Pushes the trending list as a fragment; the host activity must be a TabActivity.
	 */
	@Override
	public void onTrendingMoreClick() {
		TrendingFragment tf = new TrendingFragment();
	    ((TabActivity) hostActivity).pushFragment(tf, true, TrendingFragment.class.getSimpleName());
	}

    /**
     * Follow toggle. Sign-in method "3", without the email-verified flag and not yet following, gets a
     * dialog instead. AlreadyFollowing is only read when the first two checks pass; if it is
     * missing, the JSONException is caught. `v` must be an ImageView.
     */
    @Override
    public void onLikersClick(JSONObject postJSON, View v) {
        try {
            if(AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(hostActivity) && postJSON.getString("AlreadyFollowing").equalsIgnoreCase("no")){
                FragmentManager fm = hostActivity.getSupportFragmentManager();
                DialogScreenFragment dialogFragment = new DialogScreenFragment();
                dialogFragment.show(fm, "MyDialogFragment");
            }else{
                // The icon changes only when the follow call answers, using the icon chosen for
                // the response.
                final ImageView icon =(ImageView) v;
                hostActivity.updateFollowStatus(postJSON, hostActivity, new BaseActivity.FollowCallback() {

                    @Override
                    public void onResult(JSONObject response) {
                        icon.setImageResource(AppHelper.getFollowIconRes(response));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an item in the play state is affected. resumePending is raised so a URL fetch still in
     * flight cannot start another player. item.playState is not changed here, and the row is
     * redrawn with payload 1, the same payload used for every play-state change.
     */
    protected void pausePlayback(FeedItem item, int position) {
		if (item.playState == PlayState.play) {
            resumePending = true;
            if (audioPlayer != null) {
                audioPlayer.pause();
            }
            feedList.setKeepScreenOn(false);
            feedAdapter.notifyItemChanged(position, 1);
        }
    }

    /**
     * This controller never consumes touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Returns the live vector, not a copy, so callers see and change the adapter's data.
     */
    public Vector<FeedItem> getItems() {
        return items;
    }

    /**
     * Opens the profile of the comment's user and logs the click against the post.
     */
    @Override
    public void onCommentClick(FeedItem post, String profile) {
		onProfileClick(profile);
        LoginRequests.trackEvent(screenName,"clickCommentUserName",LoginRequests.buildUidPayloadWithSpk(post.postId));
	}

	/**
	 * Opens the likers list only when the count is positive. The post id travels through the host
	 * activity's own Intent extra, and the fragment tag includes the id.
	 */
	@Override
	public void onLikesCountClick(FeedItem post) {
		if (post.likeCount > 0) {
			hostActivity.getIntent().putExtra(BaseListActivity.EXTRA_ID, post.postId);
			LikesFragment likesFrag = new LikesFragment();
			((TabActivity) hostActivity).pushFragment(likesFrag, true, "Likes" + post.postId);
		}
	}

	/**
	 * Uses the current audioPlayer without a null check. onPlayClick calls it only when
	 * currentItem is this item and paused, so that player belongs to it.
	 */
	protected void resumePlayback(FeedItem item, int position) {
        audioPlayer.start();
        feedAdapter.notifyItemChanged(position, 1);
    }

    /**
     * Clears resumePending so the coming PlayUrlCallback may start the player. A stop, pause or
     * hide before the URL arrives sets the flag again and cancels the start.
     */
    private void playItem(final FeedItem item, final int position) {
        resumePending = false;
        ServerApi.fetchWithIntCallback(item.postId, item.mediaType, new PlayUrlCallback(this, item, position));
    }

    /**
     * Stops playback and resets the item to the start: position 0 and remaining time equal to the
     * full duration, with the play icon. Null or already stopped items are skipped. Any other item
     * needs a non-null audioPlayer.
     */
    protected void stopItem(FeedItem item, int position) {
        if ((item != null) && (item.playState != PlayState.stop)) {
            resumePending = true;
            audioPlayer.stopPlayback();
            item.playedMs = 0;
            item.position = 0;
			item.remainingTime = item.durationMs;
            item.setPlayIconRes(R.drawable.play_btn);
            item.setPlayState(PlayState.stop);
            feedList.setKeepScreenOn(false);
            feedAdapter.notifyItemChanged(position, 1);
        }
    }

    /**
     * Unlike stopItem, this also releases the player. The item reset and a full
     * notifyDataSetChanged are posted to the UI thread, so it can be called from any thread.
     */
    public void stopPlayback() {
        resumePending = true;
        if ((currentItem != null) && (currentItem.playState != PlayState.stop)) {
            if (audioPlayer != null) {
                audioPlayer.stopPlayback();
                audioPlayer.release();
            }
            hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    currentItem.playedMs = 0;
					currentItem.remainingTime = currentItem.durationMs;
                    currentItem.setPlayIconRes(R.drawable.play_btn);
                    currentItem.setPlayState(PlayState.stop);
                    feedAdapter.notifyDataSetChanged();
                }
            });
        }
    }

	/**
	 * The layout resource of this screen.
	 */
	@Override 
	public int getState() {
		return R.layout.feed_tab;
	}

    @Override
    public void onRepostUserClick(FeedItem post) {
        // A repost's header opens the reposter's profile.
        onProfileClick(post.repostOwnerId);
    }

    /**
     * The signed-in user's own id switches to tab 4 instead of opening a profile. Tapping the user
     * whose profile is already shown in PROFILE mode does nothing; any other id opens that user's
     * profile.
     */
    @Override
	public void onProfileClick(String customerId) {
		if (customerId.equals(AppHelper.getSavedCustomerId(hostActivity))) {
			AppHelper.getTabActivity().recordStarted = false;
			AppHelper.getTabActivity().switchToTab(4);
		} else if (mode == FeedMode.PROFILE
				&& profileData.config.optString("Customers_ID").equals(
						customerId))
			return;
		else
			((TabActivity) hostActivity).openProfile(customerId);
	}

	/**
	 * Each new item's index continues from the current size, so with 20 items a page of 10 gets
	 * indexes 20 to 29. A post that fails to build is skipped without using an index.
	 */
	public void appendItems(JSONArray arr) {
        int pos = items.size();

        for (int i = 0; i < arr.length(); i++) {
            try {
                FeedItem item = createItem(pos, arr.optJSONObject(i),false);
                items.add(item);
                pos++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		refreshAdapter();
		// A connected head unit waiting for the feed starts it now.
		if (AppLinkService.feedUnsubCorrelationId() != null)
			AppLinkService.feedUnsubCorrelationId().onTabsCreated();
    }
	
	  public void setPostId(String id) {
	    	postId = id;
	    }

	  public void setHashtag(String tag) {
	    	hashtag = tag;
	    }
	    
	/**
	 * Called by ServerApi with each page, or with null when nothing arrived. It hides the wait
	 * indicator, stops the swipe spinner, updates the overlays and then appends the page. With
	 * null, only the adapter is refreshed, which still clears loading and fires a pending
	 * auto-play.
	 */
	@Override
	public void onResult(final JSONArray arr) {
		hostActivity.hideWait();
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });

        updateEmptyState(arr);

        // A single-post feed whose first object is flagged hidden shows the error overlay and
        // appends nothing.
        if (postId != null && arr != null && arr.length() > 0 && arr.optJSONObject(0).optBoolean(isHiddenKey)) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            if (arr != null) {
                appendItems(arr);
            } else {
                refreshAdapter();
            }
        }
	}
	
    /**
     * On the UI thread, hides all overlays. It shows the first-time one only when an empty REGULAR
     * or PROFILE feed received a null array, and then also hides the drive button. Otherwise the
     * drive button is shown if items exist or the new array is non-empty. removeItemById passes
     * null, so deleting the last post of a main feed brings up the first-time overlay. POST mode
     * never gets an overlay here.
     */
    private void updateEmptyState(final JSONArray arr) {
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
                firstTimeLayout.setVisibility(View.GONE);
				firstTimeProfileLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				if (mode == FeedMode.REGULAR && items.size() == 0 && arr == null) {
					firstTimeLayout.setVisibility(View.VISIBLE);
					driveModeButton.setVisibility(View.INVISIBLE);
				} else if (mode == FeedMode.PROFILE && items.size() == 0 && arr == null) {
                    showProfileEmptyState();
                    driveModeButton.setVisibility(View.INVISIBLE);
                }else{
					if(items.size() > 0) {
						driveModeButton.setVisibility(View.VISIBLE);
					}
					else{
						if(arr != null && arr.length() > 0) {
							driveModeButton.setVisibility(View.VISIBLE);
						}
					}
				}
				// The stored error message is cleared after each update, so showProfileEmptyState
				// uses it at most once.
				AppHelper.setLastErrorMessage(null);
				feedAdapter.setLoading(false);
			}
		});

    }

    /**
     * A stored last error message takes priority. Without one, the text depends on whether the
     * profile belongs to the signed-in user.
     */
    public void showProfileEmptyState() {
        firstTimeProfileLayout.setVisibility(View.VISIBLE);
        String name = AppHelper.getLastErrorMessage();
        if (name != null) {
            firstTimeName.setText(name);
        } else {
            if (profileData.config.optString("Customers_ID").equals(AppHelper.getSavedCustomerId(hostActivity)))
                firstTimeName.setText("No Posts Yet\nShare what's on your mind!");
            else
                firstTimeName.setText("We're waiting to hear " + profileData.config.optString("Nickname") + " out");
        }
    }

	/**
	 * Both request codes upload the same way. The uploaded path goes out as POST_IMAGE_CHANGED with
	 * event.key, which updateItemField matches as a post id. Other codes are ignored, and a bad
	 * response sends no event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
      public void getImage(final FeedEvents.ImageChosenEvent event) {
		if(event.requestCode == 0) {
			ServerApi.uploadFileWithCallback(event.key,
					event.imageUri.getPath(), new ResultCallback() {

						@Override
						public void onResult(String result) {
							try {
								// A response without uploadedImgPath gives an empty path, which is
								// still dispatched. A response that is not a JSON object is
								// printed and dispatches nothing.
								String imagePath = new JSONObject(result)
										.optString("uploadedImgPath");
								EventCenter.getInstance().dispatchEvent(EventCenter.POST_IMAGE_CHANGED,event.key,imagePath);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} else if(event.requestCode == 1) {
			ServerApi.uploadFileWithCallback(event.key,
					event.imageUri.getPath(), new ResultCallback() {

						@Override
						public void onResult(String result) {
							try {
								String imagePath = new JSONObject(result)
										.optString("uploadedImgPath");
								EventCenter.getInstance().dispatchEvent(EventCenter.POST_IMAGE_CHANGED,event.key,imagePath);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}

	}

	/**
	 * Opens CommentsFragment with the post's id, category and author as JSON, whether the post is
	 * the user's own, and the feed mode as SOURCE. The Intent here only carries arguments into
	 * newInstance. showKeyboard is true from the comment button and false from the comments list.
	 * The scroll position is saved for destroy to restore.
	 */
	private void openComments(FeedItem item, boolean showKeyboard) {
		Intent intent = new Intent(hostActivity, CommentsFragment.class);
        JSONObject post = new JSONObject();
        try {
            post.put("postId", item.postId);
            post.put("categoryId", item.mediaType);
            post.put("customerId", item.customersId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		// Same ownership rule as showOverflow in createItem: the author of an original post, or
		// the reposter of a repost.
		boolean isMyPost = ((!item.isRepost && item.customersId.equals(AppHelper
				.getSavedCustomerId(hostActivity))) || (item.isRepost && item.repostOwnerId
				.equals(AppHelper.getSavedCustomerId(hostActivity))));	
        intent.putExtra(isMyPostKey, isMyPost);
        intent.putExtra(CommentsFragment.DATA_KEY, post.toString());
        intent.putExtra(BaseListActivity.EXTRA_ID, item.postId);
        intent.putExtra("SOURCE", mode.toString());
        intent.putExtra("showKeyboard", showKeyboard);
		BaseHeaderFragment comments = CommentsFragment.newInstance(intent);
        comments.setHeaderEnabled(false);
        ((TabActivity) hostActivity).pushFragment(comments, true, CommentsFragment.class.getSimpleName());
        lastPosition = layoutManager.findFirstVisibleItemPosition();
		hostActivity.sendGoogleAnalyticsEvent("Feed", "Comment", null);
	}

	/**
	 * Refreshes the header buttons, stops the swipe spinner and runs any flagged auto-refresh.
	 * Then, on the UI thread, it scrolls back to the saved row and consumes a pending auto-play.
	 */
	@Override
	public void destroy() {
        updateHeaderButtons();
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });

        if (AppHelper.isAutoRefresh()) {//if autorefresh flag is true getting the data from the server and setting the auto refresh flag to false
            refresh();
            AppHelper.setAutoRefresh(false);
        }

        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedList.scrollToPosition(lastPosition);

                lastPosition = -1;

                if (AppHelper.getAutoPlayPending().equals("1")) {
                    refreshPending = true;
                    AppHelper.setAutoPlayPending("0");
                }

                // Needs at least one adapter row. Without one, refreshPending stays set for
                // refreshAdapter to fire after the next load.
                if (refreshPending && feedAdapter.getItemCount() > 0) {
                    driveModeButton.callOnClick();
                    refreshPending = false;
                }
            }
        });
	}

    /**
     * Resets an item to stopped on the UI thread without touching audioPlayer. onPlayClick calls
     * it when the AppLinkService play path fails. If the adapter or list is not set up yet,
     * nothing happens.
     */
    public void stopItemFromService(final FeedItem item, final int position) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("stopSDLPlaybackItem", "called");
                if ((item != null) && feedAdapter != null && feedList != null) {
                    item.playedMs = 0;
                    item.position = 0;
                    item.remainingTime = item.durationMs;
                    item.setPlayIconRes(R.drawable.play_btn);
                    item.setPlayState(PlayState.stop);
                    feedList.setKeepScreenOn(false);
                    feedAdapter.notifyItemChanged(position, 1);
                }
            }
        });
    }

	/**
	 * Leaves drive mode, then stops and releases the player.
	 */
	@Override
	public void onBackPressed() {
		if (driveMode != null)
			driveMode.detach();
		stopPlayback();
	}

	/**
	 * Stops the player without releasing it and leaves the item's state unchanged. resumePending
	 * keeps a URL that arrives while the tab is hidden from starting playback.
	 */
	@Override
	public void onHide() {
		resumePending = true;
		if (audioPlayer != null)
			audioPlayer.stopPlayback();
		if (driveMode != null)
			driveMode.detach();
	}

	@Override
	public boolean isRootScreen() {
		return true;
	}

    /**
     * While drive mode is active, any key turns it off and is consumed; otherwise the key is
     * passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (driveMode != null && driveMode.isActive()) {
            driveMode.toggleDrive();
            return true;
        }
        return false;
    }

	/**
	 * Opens a single-post FeedFragment for this post. The Intent only carries the TYPE and post id
	 * into newInstance.
	 */
	@Override
	public void onInfoPanelClick(FeedItem post) {
		Intent intent = new Intent(hostActivity, FeedFragment.class);
		intent.putExtra("TYPE", FeedFragment.SPK_ID_KEY);
		intent.putExtra(FeedFragment.SPK_ID_KEY, post.postId);
		FeedFragment feed = FeedFragment.newInstance(intent);
		((TabActivity) hostActivity).pushFragment(feed, true, FeedFragment.class.getSimpleName());
		
		LoginRequests.trackEvent(screenName,"clickWave",LoginRequests.buildUidPayloadWithSpk(post.postId));
	}

	/**
	 * Three cases. A playing item pauses. The current item, if paused, resumes on the same player.
	 * Any other item is fetched fresh after the previous current item is stopped. When
	 * AppLinkService has a connected client, the fetched URL is handed to it instead of the local
	 * player, and a failure to parse or play resets the row through stopItemFromService.
	 */
	@Override
	public void onPlayClick(final FeedItem item, final int position) {

            if (item.playState == PlayState.play) {
                pausePlayback(item, position);
                LoginRequests.trackEvent(screenName, "clickPause", LoginRequests.buildUidPayloadWithSpk(item.postId));
            } else {
                LoginRequests.trackEvent(screenName, "clickPlay", LoginRequests.buildUidPayloadWithSpk(item.postId));
                AnalyticsEvents.logPlay(item.postId);
                if (currentItem != null && currentItem.equals(item)
                        && currentItem.playState == PlayState.pause) {
                    setCurrentItem(item, position);
                    resumePlayback(item, position);
                    return;
                }

                // The loading icon and state are set before the request, so the row shows progress
                // while the URL is fetched.
                item.setLoadingIcon();
                item.playState = PlayState.loading;
                feedAdapter.notifyItemChanged(position);
                feedAdapter.notifyItemChanged(position, 1);

                if (currentItem != null) {
                    //if user presses play on another entry, stop the one already playing
                    stopItem(currentItem, currentItem.index);
                }

                if (AppLinkService.feedUnsubCorrelationId() != null) {
                    try {
                        ServerApi.fetchWithIntCallback(item.postId, item.mediaType,
                                new ResultCallback() {
                                    @Override
                                    public void onResult(String result) {
                                        try {
                                            Uri uri = Uri.parse(new JSONObject(result).optString(spkUrlToPlayKey));
                                            AppLinkService.feedUnsubCorrelationId().playFeedItem(item, uri, position);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            stopItemFromService(item, position);
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                } else {
                    playItem(item, position);
                }

            }

	}

	@Override
	public void onUserClick(FeedItem post) {
		onProfileClick(post.customersId);
		LoginRequests.trackEvent(screenName,"clickPicture",LoginRequests.buildUidPayloadWithSpk(post.postId));
	}

	@Override
	public void onDescriptionNameClick(FeedItem post) {
		onProfileClick(post.customersId);
		LoginRequests.trackEvent(screenName,"clickDescriptionUserName",LoginRequests.buildUidPayloadWithSpk(post.postId));
	}

	/**
	 * Flips the liked flag and changes the count at once, without waiting for the server.
	 * feedSource tells the server which feed the like came from. The row is redrawn with payload
	 * 2.
	 */
	@Override
	public void onLikeClick(FeedItem post, int pos) {
		if (post.liked) {
			ServerApi.unlikePost(post.postId, post.mediaType, post.customersId, feedSource());
			post.setLiked(false);
			post.likeCount--;
			LoginRequests.trackEvent(screenName,"clickUnlike",LoginRequests.buildUidPayloadWithSpk(post.postId));
		} else {
			ServerApi.likePost(post.postId, post.mediaType, post.customersId, feedSource());
			post.likeCount++;
			post.setLiked(true);
			LoginRequests.trackEvent(screenName,"clickLike",LoginRequests.buildUidPayloadWithSpk(post.postId));
			AnalyticsEvents.logLike(post.postId);
		}
		feedAdapter.notifyItemChanged(pos, 2);
	}

	@Override
	public void onCommentButtonClick(FeedItem post) {
		openComments(post, true);
		LoginRequests.trackEvent(screenName,"clickComment",LoginRequests.buildUidPayloadWithSpk(post.postId));
	}

	/**
	 * Marks this tab as AppHelper's active feed tab, then starts RepostActivity for a result with
	 * request code 0. The description extra is item.mediaUrl passed through linkify. The scroll
	 * position is saved for destroy.
	 */
	@Override
	public void onRepostClick(FeedItem item, int inx) {
		AppHelper.setActiveFeedTab(this);
		Intent intent = new Intent(hostActivity, RepostActivity.class);
		intent.putExtra(nicknameKey, item.caption);
		intent.putExtra(spksIdKey, item.postId);
		intent.putExtra(customersIdKey, item.customersId);
		intent.putExtra(spkTypeIdKey, item.mediaType); // speak type
		intent.putExtra(spkTypeKey,item.mediaType);
		intent.putExtra(spkDescriptionAndTagsKey,ValriVexUtils.linkify(item.mediaUrl));
        intent.putExtra(privacyIdKey,item.postType);
        intent.putExtra(spkTimeSecKey,item.durationMs);
        intent.putExtra(postIndexKey,inx);
		hostActivity.startActivityForResult(intent, 0);
		LoginRequests.trackEvent(screenName,"clickRepost",LoginRequests.buildUidPayloadWithSpk(item.postId));
        lastPosition = layoutManager.findFirstVisibleItemPosition();
	}
	
	/**
	 * Opens the comments only when the post has some, without raising the keyboard.
	 */
	@Override
	public void onCommentsClick(FeedItem post) {
		JSONArray comments = post.comments;
        if (comments != null && comments.length() != 0) {
            openComments(post, false);
            LoginRequests.trackEvent(screenName,"clickCommentsList",LoginRequests.buildUidPayloadWithSpk(post.postId));
        }
	}

    /**
     * Throttled on whole seconds: with lastClickTime 100, a click at 101 is ignored and one at 102
     * goes through, since the difference must reach 2. Because the time is truncated, clicks at
     * 100.9 s and 102.0 s pass although only 1.1 s apart. Ignored clicks leave lastClickTime
     * unchanged. The Intent is only an extras bundle for PostOptionsDialog.
     */
    @Override
    public void onMenuClick(FeedItem post, int pos) {
        long currentTime = System.currentTimeMillis() / 1000;

        if (lastClickTime != -1) {
            if ((currentTime - lastClickTime) < 2)
                return;
        }
        lastClickTime = currentTime;

        boolean isMyPost = ((!post.isRepost && post.customersId.equals(AppHelper
                .getSavedCustomerId(hostActivity))) || (post.isRepost && post.repostOwnerId
                .equals(AppHelper.getSavedCustomerId(hostActivity))));

        Intent intent = new Intent();
        intent.putExtra(spksIdKey, post.postId);
        intent.putExtra(spkTypeIdKey, post.mediaType);
        intent.putExtra(spkTimeSecKey, post.durationMs);
        intent.putExtra("TYPE", mode.toString());
        intent.putExtra(isMyPostKey, isMyPost);
        intent.putExtra(spkTypeKey,post.mediaType);
        intent.putExtra(spkDescriptionAndTagsKey,ValriVexUtils.linkify(post.mediaUrl));
        intent.putExtra(privacyIdKey,post.postType);
        intent.putExtra(customersIdKey,post.customersId);
        intent.putExtra(repostSpksIdKey,post.repostId);
        intent.putExtra(isRepostKey,post.isRepost);
        intent.putExtra(nicknameKey,post.caption);
        intent.putExtra(postIndexKey,pos);
        intent.putExtra(feedSourceKey,feedSource());
        AppHelper.setActiveFeedTab(this);
        new PostOptionsDialog(hostActivity, intent).show2();
        LoginRequests.trackEvent(screenName,"clickPostOptions",LoginRequests.buildUidPayloadWithSpk(post.postId));
    }
	
	/**
	 * Builds the same extras as onMenuClick and shares to Facebook straight away instead of
	 * showing the dialog. There is no throttle here and no active-tab update.
	 */
	@Override
	public void onFastFacebookShareClick(FeedItem item, int pos) {
		boolean isMyPost = ((!item.isRepost && item.customersId.equals(AppHelper
				.getSavedCustomerId(hostActivity))) || (item.isRepost && item.repostOwnerId
				.equals(AppHelper.getSavedCustomerId(hostActivity))));

		Intent intent = new Intent();
		intent.putExtra(spksIdKey, item.postId);
		intent.putExtra(spkTypeIdKey, item.mediaType);
		intent.putExtra(spkTimeSecKey, item.durationMs);
		intent.putExtra("TYPE", mode.toString());
		intent.putExtra(isMyPostKey, isMyPost);
		intent.putExtra(spkTypeKey,item.mediaType);
		intent.putExtra(spkDescriptionAndTagsKey,ValriVexUtils.linkify(item.mediaUrl));
        intent.putExtra(privacyIdKey,item.postType);
        intent.putExtra(customersIdKey,item.customersId);
        intent.putExtra(repostSpksIdKey,item.repostId);
        intent.putExtra(isRepostKey,item.isRepost);
        intent.putExtra(nicknameKey,item.caption);
        intent.putExtra(postIndexKey,pos);
        intent.putExtra(feedSourceKey,feedSource());
		PostOptionsDialog dialog = new PostOptionsDialog(hostActivity, intent);
		dialog.shareToFacebook();
		LoginRequests.trackEvent(screenName,"clickFB",LoginRequests.buildUidPayloadWithSpk(item.postId));
	}
	
	/**
	 * Same extras as onMenuClick, shared straight to WhatsApp without showing the dialog.
	 */
	@Override
	public void onFastWhatsappShareClick(FeedItem item, int pos) {
		boolean isMyPost = ((!item.isRepost && item.customersId.equals(AppHelper
				.getSavedCustomerId(hostActivity))) || (item.isRepost && item.repostOwnerId
				.equals(AppHelper.getSavedCustomerId(hostActivity))));

		Intent intent = new Intent();
		intent.putExtra(spksIdKey, item.postId);
		intent.putExtra(spkTypeIdKey, item.mediaType);
		intent.putExtra(spkTimeSecKey, item.durationMs);
		intent.putExtra("TYPE", mode.toString());
		intent.putExtra(isMyPostKey, isMyPost);
		intent.putExtra(spkTypeKey,item.mediaType);
		intent.putExtra(spkDescriptionAndTagsKey,ValriVexUtils.linkify(item.mediaUrl));
        intent.putExtra(privacyIdKey,item.postType);
        intent.putExtra(customersIdKey,item.customersId);
        intent.putExtra(repostSpksIdKey,item.repostId);
        intent.putExtra(isRepostKey,item.isRepost);
        intent.putExtra(nicknameKey,item.caption);
        intent.putExtra(postIndexKey,pos);
        intent.putExtra(feedSourceKey,feedSource());
		new PostOptionsDialog(hostActivity, intent).shareToWhatsapp();
        LoginRequests.trackEvent(screenName,"clickWhatsapp",LoginRequests.buildUidPayloadWithSpk(item.postId));
	}

	/**
	 * Marks this tab active and opens ShareWithFriendsActivity with the post's extras. The scroll
	 * position is saved for destroy.
	 */
	@Override
	public void onShareClick(FeedItem item,int pos) {
		AppHelper.setActiveFeedTab(this);
		Intent intent = new Intent(hostActivity, ShareWithFriendsActivity.class);

		intent.putExtra(spksIdKey, item.postId);
		intent.putExtra(customersIdKey, item.customersId);
		intent.putExtra(spkTypeIdKey, item.mediaType);
		intent.putExtra(spkTypeKey,item.mediaType);
		intent.putExtra(spkDescriptionAndTagsKey,ValriVexUtils.linkify(item.mediaUrl));
        intent.putExtra(privacyIdKey,item.postType);
        intent.putExtra(spkTimeSecKey,item.durationMs);
        intent.putExtra(postIndexKey,pos);
		hostActivity.startActivity(intent);
        lastPosition = layoutManager.findFirstVisibleItemPosition();
	}
	
	/**
	 * Same extras as onMenuClick, shared straight to Twitter without showing the dialog.
	 */
	@Override
	public void onFastTwitterShareClick(FeedItem item,int pos) {
		boolean isMyPost = ((!item.isRepost && item.customersId.equals(AppHelper
				.getSavedCustomerId(hostActivity))) || (item.isRepost && item.repostOwnerId
				.equals(AppHelper.getSavedCustomerId(hostActivity))));

		Intent intent = new Intent();
		intent.putExtra(spksIdKey, item.postId);
		intent.putExtra(spkTypeIdKey, item.mediaType);
		intent.putExtra(spkTimeSecKey, item.durationMs);
		intent.putExtra("TYPE", mode.toString());
		intent.putExtra(isMyPostKey, isMyPost);
		intent.putExtra(spkTypeKey,item.mediaType);
		intent.putExtra(spkDescriptionAndTagsKey,ValriVexUtils.linkify(item.mediaUrl));
        intent.putExtra(privacyIdKey,item.postType);
        intent.putExtra(customersIdKey,item.customersId);
        intent.putExtra(repostSpksIdKey,item.repostId);
        intent.putExtra(isRepostKey,item.isRepost);
        intent.putExtra(nicknameKey,item.caption);
        intent.putExtra(postIndexKey,pos);
        intent.putExtra(feedSourceKey,feedSource());
		PostOptionsDialog dialog = new PostOptionsDialog(hostActivity, intent);
		dialog.shareToTwitter();
		LoginRequests.trackEvent(screenName,"clickTwitter",LoginRequests.buildUidPayloadWithSpk(item.postId));
	}

	/**
	 * Undoes the four addListener calls in setScreen and the event bus registration. After this,
	 * removals and refresh requests no longer reach this tab.
	 */
	@Override
	public void start2(){
        //unregistering the event listeners
        EventCenter.getInstance().removeListener(this, EventCenter.POST_DELETED);
        EventCenter.getInstance().removeListener(this, EventCenter.REPOST_DELETED);
        EventCenter.getInstance().removeListener(this, EventCenter.POST_IMAGE_CHANGED);
        EventCenter.getInstance().removeListener(this, EventCenter.COMMENT_COUNT_CHANGED);
        EventBusProvider.getEventBus().unregister(this);
	}

    /**
     * Stops any audio that is playing. It then finds the first non-repost adapter row with this
     * post id, removes the first entry in items with that id, and posts notifyItemRemoved for the
     * adapter position to the main thread. Adapter positions and items indexes are searched
     * separately because the adapter can hold rows that are not in items. In PROFILE mode the own
     * profile's post count drops by one.
     */
    public void removeItemById(String postid){
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stopPlayback();
            resumePending = true;
        }
        int j = 0;
        for(int i = 0; i < feedAdapter.getItemCount(); i++){
            FeedAdapter.FeedItem item = feedAdapter.getItem(i);
            if(item != null && item.postId != null && !item.isRepost && item.postId.equals(postid)){
                for(; j < items.size(); j++)
                    if(items.get(j).postId.equals(item.postId)){
                        items.remove(j);
						break;
                    }
				if (mode == FeedMode.PROFILE){
					AppHelper.getOwnProfileTab().addSpeakCount(-1);
				}
                final int position = i;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        feedAdapter.notifyItemRemoved(position);
                    }
                });
                break;
            }
        }
        // Passing null lets a REGULAR or PROFILE feed that is now empty show its first-time
        // overlay.
        updateEmptyState(null);
    }

    /**
     * Same steps as removeItemById, but it matches repost rows by repostId, so plain rows of the
     * original post are not matched.
     */
    public void removeRepostById(String repostId){
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stopPlayback();
            resumePending = true;
        }
        int j = 0;
        for(int i = 0; i < feedAdapter.getItemCount(); i++){
            FeedAdapter.FeedItem item = feedAdapter.getItem(i);
            if(item != null && item.repostId != null && item.isRepost && item.repostId.equals(repostId)){
                for(; j < items.size(); j++)
                    if(items.get(j).repostId.equals(item.repostId)){
                        items.remove(j);
						break;
                    }
                if (mode == FeedMode.PROFILE){
					AppHelper.getOwnProfileTab().addSpeakCount(-1);
				}
                final int position = i;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        feedAdapter.notifyItemRemoved(position);
                    }
                });
                break;
            }
        }
        updateEmptyState(null);
    }

	/**
	 * The ExoPlayer of the current player, or null before the first play.
	 */
	@Override
	public com.google.android.exoplayer2.Player getPlayer() {
		return (audioPlayer != null) ? audioPlayer.player : null;
	}

	/**
	 * Runs a flagged auto refresh, then calls feedList.smoothScrollToPosition(0).
	 */
	@Override
	public void pause() {
        if (AppHelper.isAutoRefresh()) {
            refresh();
            AppHelper.setAutoRefresh(false);
        }

        feedList.smoothScrollToPosition(0);
	}

	/**
	 * Re-enables the recording strip tap, rebinds the header buttons, and reloads once if the
	 * auto-refresh flag is set.
	 */
	@Override
	public void resume() {
		recordClickBusy = false;
		updateHeaderButtons();
		if (AppHelper.isAutoRefresh()) {
			refresh();
			AppHelper.setAutoRefresh(false);
		}
	}

	   /**
	    * On the UI thread, fetches the host's buttons again and rebinds them. The menu button
	    * toggles drive mode and is visible only with items, and drive mode reattaches to
	    * container. In REGULAR mode the back button refreshes with its image cleared, and the
	    * search button, drawn as the logo with no text, scrolls to the top. If this runs before
	    * setScreen creates driveMode, only the REGULAR buttons are wired.
	    */
	   public void updateHeaderButtons() {

	        hostActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (driveMode != null) {
	                    driveModeButton = hostTab.getMenuButton();
	                    if (driveModeButton != null) {
	                        driveModeButton.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                if (driveMode != null) {
	                                    driveMode.toggleDrive();
	                                    LoginRequests.trackEvent(screenName,"clickDriveMode",LoginRequests.buildUidPayload());
	                                }
	                            }
	                        });
	                        if(items.size() > 0)
	                        driveModeButton.setVisibility(View.VISIBLE);
	                        else
	                        	driveModeButton.setVisibility(View.INVISIBLE);
	                    }
	                    driveMode.attachTo(container);
	                }
	                if (mode == FeedMode.REGULAR) {
	                    postButton = hostTab.getBackButton();
	                    if (postButton != null) {
	                        postButton.setOnClickListener(refreshClickListener);
	                        postButton.setImageResource(0);
	                    }
	                    if(hostTab.getSearchButton() != null) {
	                        hostTab.getSearchButton().setBackgroundResource(R.drawable.bar_logo);
	                        hostTab.getSearchButton().setText("");
	                        hostTab.getSearchButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    feedList.smoothScrollToPosition(0);
                                }
                            });
                        }
                    }
                }
            });
        // Logs a screen view under the current screenName on every call.
        LoginRequests.trackScreen(screenName);
    }


	/**
	 * Stops audio, empties the list and loads page one. loading stays true until refreshAdapter
	 * runs after results arrive.
	 */
	public void refresh() {
    	if (loading) return;//refresh only if there is no loading in progress
    	loading = true;

		if (audioPlayer != null)
			audioPlayer.stopPlayback();
		clearItems();
		loadFeed();
    }

    /**
     * Empties items at once and tells the adapter on the UI thread. scrollListener.reset makes
     * paging count from the start again.
     */
    public void clearItems() {
        items.removeAllElements();
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
            }
        });
        scrollListener.reset();
    }

    /**
     * Requests the page after item, using its repostId for reposts and its postId otherwise as the
     * cursor. Hashtag feeds page by tag. The main feed pages unless the item is a promoted
     * suggested post, and single-post feeds have no more pages, so they only hide the loading
     * footer. PROFILE pages by the owner's id, which for reposts is the reposter.
     */
    public void loadItemDetails(FeedItem item) {
        FeedMode itemMode = item.feedType;
        if (itemMode == FeedMode.REGULAR) {
            if (hashtag != null) {
                String lastId = item.isRepost ? item.repostId : item.postId;
                ServerApi.fetchArrayAsyncWithPair(hashtag, lastId, this);
            } else if (postId == null && !item.promoted) {
                ServerApi.fetchArrayAsyncQuiet(item.isRepost ? item.repostId : item.postId, this);
            } else {
                feedAdapter.setLoading(false);
            }
        } else if (itemMode == FeedMode.PROFILE) {
            String lastId = item.isRepost ? item.repostId : item.postId;
            ServerApi.fetchArrayAsync(this, item.isRepost ? item.repostOwnerId : item.customersId, lastId);
        }
    }

    /**
     * Requests page one, with cursor "-1" or the post id for a single post, and sets screenName to
     * Post, Hashtag, Feed or Profile for tracking. The wait indicator is not shown when the swipe
     * spinner is already showing. On the main feed with ShowSuggestedPosts on, suggested posts
     * load first, and their callback then requests the regular page.
     */
    public void loadFeed() {
        String screenType;
        if (mode == FeedMode.REGULAR || mode == FeedMode.POST) {
    		if(!swipeRefresh.isRefreshing())
                new Handler().post(new Runnable() {
                    public void run() {
                        hostActivity.showWait();
                    }
                });

            AppHelper.setActiveFeedTab(this);
            if (postId != null) {
                ServerApi.fetchArrayAsyncByString(postId, this);
                screenType = "Post";
            } else if (hashtag != null) {
                ServerApi.fetchArrayAsyncWithPair(hashtag, "-1", this);
                screenType = "Hashtag";
            } else {
                // nextInt(2) returns 0 or 1 with equal odds. A 1 redraws rows 2 to 6 and a 0
                // redraws rows 3 to 7.
                if(new Random().nextInt(2)==1)
                    feedAdapter.notifyItemRangeChanged(2,5);
                else
                    feedAdapter.notifyItemRangeChanged(3,5);

                if (appSettings.settings.optBoolean("ShowSuggestedPosts", false)) {
                    //load suggested posts first
                    loadSuggestedPosts();
                } else {
                    ServerApi.fetchArrayAsyncQuiet("-1", this);
                }
                screenType = "Feed";
            }
    	} else {
            // The profile is fetched by its Customers_ID. For the user's own profile, one row at
            // position 2 or 3, chosen at random, is also redrawn.
            ServerApi.fetchArrayAsync(this, profileData.config.optString("Customers_ID"), "-1");
            if (profileData.config.optString("Customers_ID").equals(AppHelper.getSavedCustomerId(hostActivity))) {
                if(new Random().nextInt(2)==1)
                    feedAdapter.notifyItemRangeChanged(2,1);
                else
                    feedAdapter.notifyItemRangeChanged(3,1);
            }
            screenType = "Profile";
    	}
        screenName = screenType;
    }

    /**
     * Code sent with likes and option extras: "1" main feed, "2" single post, "3" hashtag, "4" any
     * other mode. POST mode returns "4" even with a postId, because only REGULAR is split further.
     */
    private String feedSource() {
        if (mode == FeedMode.REGULAR) {
            if (postId != null) {
                return "2";
            } else if (hashtag != null) {
                return "3";
            } else {
                return "1";
            }
        } else {
            return "4";
        }

    }


    /**
     * Fetches suggested posts in the background and puts them at the top as promoted items. It
     * then requests the regular page one even when that fetch failed or returned null. Each item
     * is inserted at index 0, so [A,B,C] ends up as C,B,A above the feed, while their indexes
     * 0,1,2 follow the loop. No adapter notify happens here; the regular page's onResult refreshes
     * the adapter.
     */
    private void loadSuggestedPosts() {
        ServerApi.fetchBackgroundCallback(new ResultCallback() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    try {
                        JSONArray arr = new JSONArray(result);
                        int pos = 0;
                        for (int i = 0; i < arr.length(); i++) {
                            try {
                                JSONObject post = arr.optJSONObject(i);
                                FeedItem item = createItem(pos, post, true);
                                items.add(0, item);
                                pos++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ServerApi.fetchArrayAsyncQuiet("-1", FeedTab.this);
            }
        });
    }

	/**
	 * The data layout per event type must match these casts: a post id, a repost id, a post id
	 * plus an image path, or the three comment-count values. A mismatch throws ClassCastException.
	 */
	@Override
	public void onEvent(int eventType, Object... data) {
        if (eventType == EventCenter.POST_DELETED) {
            removeItemById((String)data[0]);
        } else if (eventType == EventCenter.REPOST_DELETED) {
            removeRepostById((String)data[0]);
        } else if (eventType == EventCenter.POST_IMAGE_CHANGED) {
            updateItemField((String)data[0], (String)data[1]);
        } else if (eventType == EventCenter.COMMENT_COUNT_CHANGED) {
            onRefreshRequested((String)data[0], (int)data[1], (boolean)data[2]);
        }
    }

    /**
     * Arguments are unused; every COMMENT_COUNT_CHANGED triggers one refresh on the UI thread.
     */
    private void onRefreshRequested(String process, int result, boolean reqSuccess) {
        hostActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Records the item that now owns audioPlayer, clears resumePending, and keeps the screen on
     * during playback. stopItem and pausePlayback turn the screen-on flag off again.
     */
    protected void setCurrentItem(FeedItem item, int position) {
        currentItem = item;
        resumePending = false;
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                feedList.setKeepScreenOn(true);
            }
        });
    }

    /**
     * Sets the cover URL on every adapter row whose postId matches, not only the first, and
     * redraws each of them. The parameter hides the postId field here.
     */
    private void updateItemField(String postId, final String url) {
        for (int i = 0; i < feedAdapter.getItemCount(); i++) {
            final FeedAdapter.FeedItem item = feedAdapter.getItem(i);
            if (item != null && item.postId != null && item.postId.equals(postId)) {
                item.coverUrl = url;
                feedAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Switches to PROFILE mode and the profile drive-mode container, and points profile.source
     * back at this tab. It must be called before setScreen.
     */
    public void setProfile(CategoryPicker profile) {
        profileData = profile;
        profile.source = this;
        mode = FeedMode.PROFILE;
        containerId = R.id.driveModeProfileContainer;
    }

    /**
     * Must be called before setScreen, since the mode is passed to FeedAdapter there.
     */
    public void setPostMode() {
        mode = FeedMode.POST;
    }

	/**
	 * Last UI step of each load. It hides the loading footer, redraws all rows, clears the refresh
	 * guard, and fires a pending auto-play by clicking the drive-mode button. Exceptions go to
	 * CrashReporter instead of ending the UI thread's work.
	 */
	public void refreshAdapter() {

        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try{
					feedAdapter.setLoading(false);
					feedAdapter.notifyDataSetChanged();
					if (loading)
						loading = false;
					if (refreshPending) {
						driveModeButton.callOnClick();
						refreshPending = false;
					}
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
			}
		});
	}
	//recording strip code

	private void setupRecordingStrip() {
		// Runs only when ShowRecordingInFeed is 1. It builds the recording strip view, lets left
		// and right swipes step through topics with wrap-around, and lets a single tap open
		// RecordActivity with the shown topic's hashtag text. Topics are fetched on a background
		// thread, and the strip is added only if at least one topic arrives.
		if (appSettings.settings.optInt("ShowRecordingInFeed", 0) == 1) {
            //if recording topics are enabled
            topicDescTextSize = (int)hostActivity.getResources().getDimensionPixelSize(R.dimen.feed_topic_descText_size);
            topicHashTextSize = (int)hostActivity.getResources().getDimensionPixelSize(R.dimen.feed_topic_hashText_size);
            topicSwipeListener = new SwipeGestureListener() {
                @Override
                public boolean onSwipe(SwipeGestureListener.SwipeDirection direction) {
                    if (direction == SwipeGestureListener.SwipeDirection.left){
                        Log.d("onSwipe", direction.name());
                        // Left moves forward and right moves back, both wrapping: with 3 topics,
                        // left from index 2 gives 0 and right from 0 gives 2.
                        if(++topicIndex == suggestedPosts.length())
                            topicIndex = 0;
                    }
                    else if (direction == SwipeGestureListener.SwipeDirection.right) {
                        if (--topicIndex == -1)
                            topicIndex = suggestedPosts.length() - 1;
                    }
                    else if (direction == SwipeGestureListener.SwipeDirection.up) {
                        return true;
                    }
                    else if (direction == SwipeGestureListener.SwipeDirection.down) {
                        return true;
                    }
                    else {
                        return super.onSwipe(direction);
                    }
                    JSONObject robj = suggestedPosts.optJSONObject(topicIndex);
                    showTopic(robj);

                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // The busy flag lets only the first tap through until resume clears it. The
                    // topic's hashtag text comes from the record button's tag, which showTopic
                    // sets.
                    if (!recordClickBusy) {
                        recordClickBusy = true;
                        Intent intent = new Intent(hostActivity, RecordActivity.class);
                        intent.putExtra(RecordActivity.FROM_FEED_PARAM, true);
                        intent.putExtra(RecordActivity.AUTO_START_PARAM, true);
                        intent.putExtra(RecordActivity.FROM_FEED_DESC, (String)recordButton.getTag());
                        hostActivity.startActivity(intent);
                        lastPosition = layoutManager.findFirstVisibleItemPosition();
                        LoginRequests.trackEvent(screenName,"clickRecordingTopics",LoginRequests.buildUidPayload());
                    }
                    return true;
                }
            };

            recordingView = LayoutInflater.from(hostActivity).inflate(R.layout.recording_in_feed, null);

            gestureDetector = new GestureDetectorCompat(hostActivity, topicSwipeListener);

            recordStripLayout = (LinearLayout) recordingView.findViewById(R.id.recordStripLayout);
            // All touches on the strip go to the gesture detector, which decides between swipe and
            // tap.
            recordStripLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            // Fades in over the long system duration and out over the short one, so the new text
            // appears more slowly than the old text leaves.
            Animation in = AnimationUtils.loadAnimation(hostActivity, android.R.anim.fade_in);
            in.setDuration(hostActivity.getResources().getInteger(android.R.integer.config_longAnimTime));
            Animation out = AnimationUtils.loadAnimation(hostActivity, android.R.anim.fade_out);
            out.setDuration(hostActivity.getResources().getInteger(android.R.integer.config_shortAnimTime));
            topicSwitcher = (TextSwitcher)recordingView.findViewById(R.id.textSwitcher);
            topicSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    // Create a new TextView for the switcher
                    TextView textView_mag = new TextView(hostActivity);
                    textView_mag.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    return textView_mag;
                }
            });

            topicSwitcher.setInAnimation(in);
            topicSwitcher.setOutAnimation(out);
            recordButton = (ImageButton)recordingView.findViewById(R.id.feedRecordBtn);
            // The record button opens RecordActivity with auto start and the current topic's text
            // from its tag, and saves the scroll position for destroy.
            recordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(hostActivity, RecordActivity.class);
                    intent.putExtra(RecordActivity.FROM_FEED_PARAM, true);
                    intent.putExtra(RecordActivity.AUTO_START_PARAM, true);
                    intent.putExtra(RecordActivity.FROM_FEED_DESC, (String) recordButton.getTag());
                    hostActivity.startActivity(intent);
                    lastPosition = layoutManager.findFirstVisibleItemPosition();

                }

            });

            recordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(hostActivity, RecordActivity.class);
                    intent.putExtra(RecordActivity.FROM_FEED_PARAM, true);
                    intent.putExtra(RecordActivity.AUTO_START_PARAM, true);
                    intent.putExtra(RecordActivity.FROM_FEED_DESC, (String) recordButton.getTag());
                    hostActivity.startActivity(intent);
                    lastPosition = layoutManager.findFirstVisibleItemPosition();

                }

            });

            //fetch the topics, in background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocking fetch off the UI thread. The strip is shown back on the UI thread
                    // only for a non-empty result, so an empty or failed fetch adds no strip.
                    suggestedPosts = ServerApi.fetchArrayList();
                    lastTopicsFetchTime = System.currentTimeMillis() / 1000;
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (suggestedPosts != null && suggestedPosts.length() > 0) {
                                showRecordingStrip(suggestedPosts);
                            }
                        }
                    });
                }
            }).start();

        }
	}

    /**
     * Attaches the header to feedList, adds the strip view at full width, and shows the topic at
     * topicIndex, which starts at 0.
     */
    private void showRecordingStrip(final JSONArray allRecordingTopics) {
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
                feedHeader.attachTo(feedList);
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                feedHeader.addView(recordingView, lParams);
                showTopic(allRecordingTopics.optJSONObject(topicIndex));
			}
		});
	}

    /**
     * Shows the title above the text line, each in white at its own pixel size, and stores the
     * hashtag text on the record button. It then schedules the next topic for 5 seconds later.
     * Clearing the handler's queue first keeps one timer pending, so a swipe restarts the 5-second
     * count instead of adding a second rotation.
     */
    private void showTopic(JSONObject robj) {
        int id = robj.optInt("RecordingTopicsID");
        String desc = robj.optString("RecordingTitle");
        String hash = robj.optString("RecordingText");
        String data = robj.optString("RecordingHashtagText");
        SpannableString ss1 = new SpannableString(desc);
        ss1.setSpan(new AbsoluteSizeSpan(topicDescTextSize), 0, desc.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss1.setSpan(new ForegroundColorSpan(0xFFffffff), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss2 = new SpannableString(hash);
        ss2.setSpan(new AbsoluteSizeSpan(topicHashTextSize), 0, hash.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(0xFFffffff), 0, hash.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        CharSequence text = TextUtils.concat(ss1, "\n", ss2);
        topicSwitcher.setText(text);
        recordButton.setTag(data);
        Runnable texttask = new Runnable() {
            @Override
            public void run() {
                if (++topicIndex == suggestedPosts.length())
                    topicIndex = 0;
                JSONObject robj = suggestedPosts.optJSONObject(topicIndex);
                showTopic(robj);
            }
        };
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(texttask, 5000);
    }

    /**
     * Event-bus form of stopItemFromService: on the UI thread it resets the event's item to
     * stopped and redraws event.position, without touching audioPlayer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stopSDLPlaybackItem(final FeedEvents.StopPlaybackEvent event) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("stopSDLPlaybackItem", "called");
                if ((event.item != null) && feedAdapter != null && feedList != null) {
                    event.item.playedMs = 0;
                    event.item.position = 0;
                    event.item.remainingTime = event.item.durationMs;
                    event.item.setPlayIconRes(R.drawable.play_btn);
                    event.item.setPlayState(PlayState.stop);
                    feedList.setKeepScreenOn(false);
                    feedAdapter.notifyItemChanged(event.position, 1);
                }
            }
        });
    }

}
