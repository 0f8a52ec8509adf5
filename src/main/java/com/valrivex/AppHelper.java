/*
 * Keeps app-wide state in static fields and in persisted preferences, so screens can share it
 * without passing it around. Screens register themselves through the setters, and other code reads
 * them back through the getters. Session values such as the secret, customer id, email, social ids
 * and flags are written through PrefsHelper using ApplicationBase.appContext. Unset strings read
 * back as "-1", "3" or "0", and logout writes those same defaults back. The class also holds
 * follow/invite decisions for profile JSON, the button binding that comes from them, and the steps
 * that run after a successful login.
 */
package com.valrivex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ApplicationBase;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.ServiceManager;
import com.valrivex.storage.PrefsHelper;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.LoginRequests;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every field here is shared across the process and outlives any single
 * activity that registered itself.
 */
public class AppHelper {

    /**
     * This field is package-private, unlike the other screen references, so classes in
     * com.valrivex can read it directly as well as through getTabActivity.
     */
    static TabActivity tabActivity;
    /**
     * Held only in memory and 0 until setFirstTime runs. onLoginSuccess takes the registration
     * path only when this is 1.
     */
    private static int firstTime;
    /**
     * Each screen reference stays null until its setter runs, and then keeps the last instance
     * passed in until it is replaced.
     */
    private static FeedTab activeFeedTab;
    private static ProfileTab ownProfileTab;
    private static RecordActivity recordActivity;
    private static StartActivity startActivity;
    private static LoginActivity loginActivity;
    private static FacebookHelper facebookHelper;

    /**
     * These flags live only in memory, so they reset when the process restarts, unlike the
     * PrefsHelper-backed values below.
     */
    private static boolean autoRefresh;
    private static boolean activityBadgePending;
    private static boolean profileChanged;
    /**
     * Starts at -1 and keeps that value until setPendingActivitiesPage stores another.
     */
    private static int pendingActivitiesPage = -1;

    private static UserFeedTab userFeedTab;
    private static String lastErrorMessage;

    private static BaseActivity appCallbacks;
    /**
     * Null until initAppCallbacks runs, so any code that logs events must run after that call.
     */
    public static AppEventsLogger eventLogger;

    public static void ignoreEventHandler(final FeedTab feedTab) {
    }

    public static FeedTab getActiveFeedTab() {
        return activeFeedTab;
    }

    public static RecordActivity getRecordActivity() {
        return recordActivity;
    }

    public static void setRecordActivity(final RecordActivity recordActivity) {
        AppHelper.recordActivity = recordActivity;
    }

    public static void setActiveFeedTab(final FeedTab activeFeedTab) {
        AppHelper.activeFeedTab = activeFeedTab;
    }

    public static boolean isActivityBadgePending() {
        return activityBadgePending;
    }

    public static void setActivityBadgePending(final boolean activityBadgePending) {
        AppHelper.activityBadgePending = activityBadgePending;
    }

    public static void setLoginActivity(final LoginActivity loginActivity) {
        AppHelper.loginActivity = loginActivity;
    }

    public static LoginActivity getLoginActivity() {
        return loginActivity;
    }

    public static void setOwnProfileTab(final ProfileTab ownProfileTab) {
        AppHelper.ownProfileTab = ownProfileTab;
    }

    public static ProfileTab getOwnProfileTab() {
        return ownProfileTab;
    }

    public static void setStartActivity(final StartActivity startActivity) {
        AppHelper.startActivity = startActivity;
    }

    public static void setFacebookHelper(final FacebookHelper facebookHelper) {
        AppHelper.facebookHelper = facebookHelper;
    }

    /**
     * Created on first use from whatever tab activity is registered at that moment, then reused
     * until setFacebookHelper replaces it.
     */
    public static FacebookHelper getFacebookHelper() {
        if (facebookHelper == null) {
            facebookHelper = new FacebookHelper(getTabActivity());
        }
        return facebookHelper;
    }

    public static void setTabActivity(final TabActivity tabActivity) {
        AppHelper.tabActivity = tabActivity;
    }

    public static TabActivity getTabActivity() {
        return tabActivity;
    }

    /**
     * Returns 2 when a follow request goes to an existing customer and 1 when an invitation goes
     * out by the from/to pair. It returns 0 otherwise, for example when the customer is already
     * followed or the contact is already invited. inviteObject is changed in place before the
     * server call finishes, so a rebind of the row shows the new state at once.
     */
    public static int followOrInvite(final Context context, final JSONObject inviteObject, final String key, final String from, final String to) {
        try {
            // A non-null, non-empty Customers_ID marks a registered user. If such a user's
            // AlreadyFollowing is anything but "no", the method falls through to return 0 without
            // trying the invite branch.
            if(!inviteObject.isNull("Customers_ID") && !inviteObject.optString("Customers_ID").isEmpty()){
                if (inviteObject.optString("AlreadyFollowing").equals("no")) {
                    // These writes happen before the request thread starts. A rebind through
                    // bindFollowButtonV2 then hits its first branch and shows LISTEN.
                    inviteObject.put("AlreadyApproved", 0);
                    inviteObject.put("AlreadyFollowing", "yes");
                    final String customerID = inviteObject.optString("Customers_ID");
                    // The request runs on a new thread and is not awaited, so the return value
                    // reports only the local change to inviteObject.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ServerApi.sendRequestByMark(customerID);
                        }
                    }).start();
                    return 2;
                }
            }else if (!inviteObject.optBoolean("AlreadyInvited")) {
                inviteObject.put("AlreadyInvited", true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServerApi.fetchArrayByKeyPair(from, to);
                    }
                }).start();
                return 1;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses lower-case keys (alreadyFollowing, privacy_ID, alreadyApproved), while
     * bindFollowButtonV2 and followOrInvite use capitalised ones. Checks run in order, and
     * following wins over any privacy value. For example, privacy_ID "2" gives FOLLOW with
     * alreadyApproved "-1" and REQUESTED with "0". With "1" the method returns early and leaves
     * whatever text and icon the view already had.
     */
    public static void bindFollowButton(final JSONObject profile, final TextView follow) {
        Drawable items;
        // optString returns "" for a missing key, so a profile without alreadyFollowing never
        // takes the LISTEN branch.
        if (profile.optString("alreadyFollowing").equals("yes")) {
            items = ApplicationBase.appContext.getResources().getDrawable(R.drawable.listen_icon);
            follow.setText("LISTEN");
            follow.setTextColor(ApplicationBase.appContext.getResources().getColor(R.color.hmo_blue_link_2018));
        } else if (profile.optString("privacy_ID").equals("1") || profile.optString("privacy_ID").isEmpty() || (profile.optString("privacy_ID").equals("2") && profile.optString("alreadyApproved").equals("-1"))) {

            // Reached for public profiles (privacy "1"), profiles with no privacy value, and
            // private profiles whose approval is "-1".
            follow.setText("FOLLOW");
            follow.setTextColor(ApplicationBase.appContext.getResources().getColor(R.color.hmo_blue_link_2018));
            items = ApplicationBase.appContext.getResources().getDrawable(R.drawable.pluse);
        } else if (profile.optString("privacy_ID").equals("2") && profile.optString("alreadyApproved").equals("0")) {
            follow.setText("REQUESTED");
            follow.setTextColor(ApplicationBase.appContext.getResources().getColor(R.color.hmo_gray_2018));
            // The pending-request icon is placed on the left here
            follow.setCompoundDrawablesWithIntrinsicBounds(ApplicationBase.appContext.getResources().getDrawable(R.drawable.profile_req), null, null, null);
            // This return skips the top-icon call at the end, which would otherwise replace the
            // left icon just set with a null one.
            return;
        } else {
            // Any other combination, such as privacy "2" with approval "1" or an unknown privacy
            // value, leaves text, colour and icon unchanged.
            return;
        }
        // Places the chosen icon above the text and clears the other three drawable slots.
        follow.setCompoundDrawablesWithIntrinsicBounds(null, items, null, null);
    }

    /**
     * Same decision table as bindFollowButton, but it reads the capitalised keys that
     * followOrInvite writes. The REQUESTED icon goes in the top slot here rather than on the left.
     */
    public static void bindFollowButtonV2(final JSONObject profile, final TextView follow) {
        Drawable item;
        if (profile.optString("AlreadyFollowing").equals("yes")) {
            item = ApplicationBase.appContext.getResources().getDrawable(R.drawable.listen_icon);
            follow.setText("LISTEN");
            follow.setTextColor(ApplicationBase.appContext.getResources().getColor(R.color.hmo_blue_link_2018));
        } else if (profile.optString("Privacy_ID").equals("1") || profile.optString("Privacy_ID").isEmpty() || (profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("-1"))) {
            follow.setText("FOLLOW");
            follow.setTextColor(ApplicationBase.appContext.getResources().getColor(R.color.hmo_blue_link_2018));
            item = ApplicationBase.appContext.getResources().getDrawable(R.drawable.pluse);
        } else if (profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("0")) {
            follow.setText("REQUESTED");
            follow.setTextColor(ApplicationBase.appContext.getResources().getColor(R.color.hmo_gray_2018));
            item = ApplicationBase.appContext.getResources().getDrawable(R.drawable.profile_req);
        } else {
            return;
        }
        follow.setCompoundDrawablesWithIntrinsicBounds(null, item, null, null);
    }

    /**
     * Applies the same rules as bindFollowButtonV2 but only returns the drawable id. When no rule
     * matches it returns -1, which callers must check before using the value as a resource id.
     */
    public static int getFollowIconRes(final JSONObject profile) {
        if (profile.optString("AlreadyFollowing").equals("yes")) {
            return R.drawable.listen_icon;
        } else if (profile.optString("Privacy_ID").equals("1") || profile.optString("Privacy_ID").isEmpty() || (profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("-1"))) {
            return R.drawable.pluse;
        } else if (profile.optString("Privacy_ID").equals("2") && profile.optString("AlreadyApproved").equals("0")) {
            return R.drawable.profile_req;
        } else {
            return -1;
        }
    }

    // Collects up to three prefixed comment entries of an item, only when comments are shown
    public static JSONArray buildCommentsArray(final JSONObject item, final NotificationSettings settings, final String prefix) {
        // settings is dereferenced before the try block, so a null settings throws. When
        // commenters are hidden, null is returned even if the item carries comments.
        final boolean showComments = settings.shouldShowCommenters();
        JSONArray comments = null;
        if (showComments) {
            try {
                // optInt gives 0 for a missing key, and any count of 0 or less returns null rather
                // than an empty array. For example, prefix "Post" with count 2 reads PostComment1…
                // and PostComment2… into two entries. A count of 5 still yields only three
                // entries.
                final int count = item.optInt(prefix + "NumOfCommentsToShow");
                if (count > 0) {
                    comments = new JSONArray();
                    final JSONObject comment = new JSONObject();
                    comment.put("comment", item.optString(prefix + "Comment1"));
                    comment.put("id", item.optString(prefix + "Comment1Customer_ID"));
                    comment.put("name", item.optString(prefix + "Comment1NickName"));
                    comment.put("type", item.optString(prefix + "Comment1Type"));
                    comment.put("time", item.optString(prefix + "Comment1Time"));
                    comments.put(comment);
                }
                // comments is non-null here, because count > 1 also passed the count > 0 check
                // that created the array.
                if (count > 1) {
                    final JSONObject comment = new JSONObject();
                    comment.put("comment", item.optString(prefix + "Comment2"));
                    comment.put("id", item.optString(prefix + "Comment2Customer_ID"));
                    comment.put("name", item.optString(prefix + "Comment2NickName"));
                    comment.put("type", item.optString(prefix + "Comment2Type"));
                    comment.put("time", item.optString(prefix + "Comment2Time"));
                    comments.put(comment);
                }
                if (count > 2) {
                    final JSONObject comment = new JSONObject();
                    comment.put("comment", item.optString(prefix + "Comment3"));
                    comment.put("id", item.optString(prefix + "Comment3Customer_ID"));
                    comment.put("name", item.optString(prefix + "Comment3NickName"));
                    comment.put("type", item.optString(prefix + "Comment3Type"));
                    comment.put("time", item.optString(prefix + "Comment3Time"));
                    comments.put(comment);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return comments;
    }

    // Collects up to three nicknames of users who liked an item
    public static JSONArray buildLikesArray(final JSONObject item, final NotificationSettings settings, final String prefix) {
        // Returns null when the count is 0 or less. The count key carries no prefix, but the
        // nickname keys do. For example, prefix "Shared" with NumOfLikesToShow 2 reads
        // SharedLike1NickName and SharedLike2NickName.
        JSONArray likes = null;
        try {
            final int count = item.optInt("NumOfLikesToShow");
            if (count > 0) {
                likes = new JSONArray();
                likes.put(item.optString(prefix + "Like1NickName"));
            }
            if (count > 1) {
                likes.put(item.optString(prefix + "Like2NickName"));
            }
            if (count > 2) {
                likes.put(item.optString(prefix + "Like3NickName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return likes;
    }

    /**
     * Writes the fallback key. getUserJson reads it only when nothing is stored under
     * LOG_INFO_KEY.
     */
    public static void setUserJson(final String loginData) {
        PrefsHelper.setString(PrefsHelper.SETTINGS_KEY, loginData, ApplicationBase.appContext);
    }

    public static JSONObject getUserJson(final Context context) {
        // The value under LOG_INFO_KEY (written by setLoginJson) wins over SETTINGS_KEY (written
        // by setUserJson). The fallback is only read when the first lookup gives null.
        String loginData = PrefsHelper.getString(PrefsHelper.LOG_INFO_KEY, ApplicationBase.appContext);
        if (loginData == null) {
            loginData = PrefsHelper.getString(PrefsHelper.SETTINGS_KEY, ApplicationBase.appContext);
        }
        // Neither key is stored, for example before any login.
        if (loginData == null) {
            return null;
        }
        try {
            // Stored text that is not valid JSON also gives null, so callers cannot tell a corrupt
            // value from a missing one.
            return new JSONObject(loginData);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setPendingActivitiesPage(final int pendingActivitiesPage) {
        AppHelper.pendingActivitiesPage = pendingActivitiesPage;
    }

    public static int getPendingActivitiesPage() {
        return pendingActivitiesPage;
    }

    /**
     * Stores the raw text. It is parsed again by loadConfig on every read.
     */
    public static void setConfigJson(final String configJson) {
        PrefsHelper.setString(PrefsHelper.CONFIG_KEY, configJson, ApplicationBase.appContext);
    }

    /**
     * Reads and parses the stored config on each call, with no caching. If parsing throws for any
     * reason, null is returned, so callers must check the result before reading settings.
     */
    public static NotificationSettings loadConfig(final Context context) {
        JSONObject loginSettings;
        final String jsonValue = PrefsHelper.getString(PrefsHelper.CONFIG_KEY, ApplicationBase.appContext);
        try {
            loginSettings = new JSONObject(jsonValue);
        } catch (Exception ignored) {
            return null;
        }
        return new NotificationSettings(loginSettings);
    }

    public static void setUserFeedTab(final UserFeedTab userFeedTab) {
        AppHelper.userFeedTab = userFeedTab;
    }

    public static UserFeedTab getUserFeedTab() {
        return userFeedTab;
    }

    /**
     * Falls back to "20" in two cases. If loadConfig returns null, the dereference below throws
     * and the catch keeps the default. If the config lacks the key, optString supplies it.
     */
    public static String getRowsPerRequest(final Context context) {
        String rowCount = "20";
        try {
            final NotificationSettings settings = loadConfig(context);
            rowCount = settings.settings.optString("NumOfRowsPerRequest", "20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowCount;
    }

    public static String getOsId() {
        return "2";
    }

    public static void setProfileChanged(final boolean done) {
        profileChanged = done;

    }

    /**
     * Writes the key that getUserJson checks first, so this value shadows anything stored by
     * setUserJson.
     */
    public static void setLoginJson(final String loginJson) {
        PrefsHelper.setString(PrefsHelper.LOG_INFO_KEY, loginJson, ApplicationBase.appContext);
    }

    public static boolean isProfileChanged() {
        return profileChanged;
    }

    public static void setPushToken(final String pushToken) {
        PrefsHelper.setString(PrefsHelper.REGISTRATION_ID_KEY, pushToken, ApplicationBase.appContext);
    }

    public static void setNotificationPlayerId(final Context activity, final String playerId) {
        PrefsHelper.setString(PrefsHelper.NOTIFICATION_PLAYER_ID_KEY, playerId, ApplicationBase.appContext);
    }

    /**
     * Stored as a long with no unit conversion; the caller decides what the number measures.
     */
    public static void setPlayerIdSentTime(final long sentTime) {
        PrefsHelper.setLong(PrefsHelper.LAST_UPDATE_NOTIFICATION_PLAYER_ID_KEY, sentTime, ApplicationBase.appContext);
    }

    public static void setFacebookToken(final String facebookToken, final Context context) {
        PrefsHelper.setString(PrefsHelper.FB_TOKEN_KEY, facebookToken, ApplicationBase.appContext);
    }

    public static String getFacebookToken(final Context context) {
        // "-1" is both the default for a missing value and what logout and resetSession write
        // back, so the two states read the same.
        return PrefsHelper.getStringOrDefault(PrefsHelper.FB_TOKEN_KEY, ApplicationBase.appContext, "-1");
    }

    /**
     * The count is stored under IS_NEW_INSTALL_KEY, and the method always returns true. hasBadge
     * reads the same key and is true only for exactly 1, so a count of 2 reads as no badge.
     */
    public static boolean setBadgeCount(final Context context, final int count) {
        PrefsHelper.setInt(PrefsHelper.IS_NEW_INSTALL_KEY, count, ApplicationBase.appContext);
        return true;
    }

    public static boolean hasBadge(final Context context) {
        return PrefsHelper.getInt(PrefsHelper.IS_NEW_INSTALL_KEY, ApplicationBase.appContext, 0) == 1;
    }

    public static boolean isLocationUploaded(final Context context) {
        return PrefsHelper.getBoolean(PrefsHelper.LOCATION_UPDATE_KEY, ApplicationBase.appContext, false);

    }

    public static void setEmailVerified(final Context activity, final Boolean verified) {
        PrefsHelper.setBoolean(PrefsHelper.EMAIL_VALID_KEY, verified, ApplicationBase.appContext);
    }

    public static Boolean isEmailVerified(final Context activity) {
        return PrefsHelper.getBoolean(PrefsHelper.EMAIL_VALID_KEY, ApplicationBase.appContext, false);
    }

    public static boolean setCommentIntroShown(final Context activity, final Boolean shown) {
        PrefsHelper.setBoolean(PrefsHelper.INTRO_COMMENT_SCREEN_KEY, shown, ApplicationBase.appContext);
        return true;
    }

    public static boolean isCommentIntroShown(final Context activity) {
        return PrefsHelper.getBoolean(PrefsHelper.INTRO_COMMENT_SCREEN_KEY, ApplicationBase.appContext, false);
    }

    public static Boolean isEmailDialogShown(final Context activity) {
        return PrefsHelper.getBoolean(PrefsHelper.USER_DIALOG_KEY, ApplicationBase.appContext, false);
    }

    public static void setEmailDialogShown(final Context activity, final Boolean shown) {
        PrefsHelper.setBoolean(PrefsHelper.USER_DIALOG_KEY, shown, ApplicationBase.appContext);
    }

    /**
     * Only a stored 1 counts as logged in. onLoginSuccess writes 1, logout writes 0, and a missing
     * key reads as 0.
     */
    public static boolean isLoggedIn(final Context activity) {
        final int buff = PrefsHelper.getInt(PrefsHelper.LOG_IN_KEY, ApplicationBase.appContext, 0);
        return buff == 1;

    }

    public static boolean setLoggedIn(final Context activity, final int loggedIn) {
        PrefsHelper.setInt(PrefsHelper.LOG_IN_KEY, loggedIn, ApplicationBase.appContext);
        return true;
    }

    public static boolean setLocationUploaded(final Context activity, final Boolean uploaded) {
        PrefsHelper.setBoolean(PrefsHelper.LOCATION_UPDATE_KEY, uploaded, ApplicationBase.appContext);
        return true;
    }

    public static boolean setProfileIntroShown(final Context activity, final Boolean shown) {
        PrefsHelper.setBoolean(PrefsHelper.INTRO_PROFILE_SCREEN_KEY, shown, ApplicationBase.appContext);
        return true;
    }

    public static boolean isProfileIntroShown(final Context activity) {
        return PrefsHelper.getBoolean(PrefsHelper.INTRO_PROFILE_SCREEN_KEY, ApplicationBase.appContext, false);

    }

    public static void setEmail(final Context context, final String email) {
        PrefsHelper.setString(PrefsHelper.EMAIL_KEY, email, ApplicationBase.appContext);
    }

    public static String getEmail(final Context context) {
        return PrefsHelper.getStringOrDefault(PrefsHelper.EMAIL_KEY, ApplicationBase.appContext, "-1");
    }

    public static void setSecret(final Context context, final String secret) {
        PrefsHelper.setString(PrefsHelper.SECRET_KEY, secret, ApplicationBase.appContext);
    }

    public static String getSecret(final Context context) {
        return PrefsHelper.getStringOrDefault(PrefsHelper.SECRET_KEY, ApplicationBase.appContext, "-1");
    }

    public static String getOsRelease(final Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        return "3.58.2";
    }

    public static String getDeviceModel(final Context context) {
        return Build.MODEL;
    }

    /**
     * If the model already starts with the manufacturer it is returned unchanged. For example,
     * manufacturer "Foo" with model "Foo 9" gives "Foo 9", and model "9" gives "Foo 9". The check
     * is case-sensitive, so model "foo 9" gives "Foo foo 9".
     */
    public static String getDeviceModelFull(final Context context) {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getTwitterScreenName(final Context context) {
        return PrefsHelper.getStringOrDefault(PrefsHelper.TWITTER_NAME_KEY, ApplicationBase.appContext, "-1");
    }

    public static void setTwitterScreenName(final String screenName, final Context context) {
        PrefsHelper.setString(PrefsHelper.TWITTER_NAME_KEY, screenName, ApplicationBase.appContext);
    }

    public static String getTwitterId(final Context context) {
        return PrefsHelper.getStringOrDefault(PrefsHelper.TWITTER_ID_KEY, ApplicationBase.appContext, "-1");
    }

    public static void setTwitterId(final String twitterId, final Context context) {
        PrefsHelper.setString(PrefsHelper.TWITTER_ID_KEY, twitterId, ApplicationBase.appContext);
    }

    public static String getProfilePicturePath(final Context context) {
        // Unlike the neighbouring getters, a missing path reads as "" rather than "-1".
        return PrefsHelper.getStringOrDefault(PrefsHelper.PROFILE_PICTURE_PATH_KEY, ApplicationBase.appContext, "");
    }

    public static void setProfilePicturePath(final Context context, final String picturePath) {
        PrefsHelper.setString(PrefsHelper.PROFILE_PICTURE_PATH_KEY, picturePath, ApplicationBase.appContext);
    }

    public static String getFacebookId(final Context context) {
        return PrefsHelper.getStringOrDefault(PrefsHelper.FB_ID_KEY, ApplicationBase.appContext, "-1");
    }

    public static void setFacebookId(final String facebookId, final Context context) {
        PrefsHelper.setString(PrefsHelper.FB_ID_KEY, facebookId, ApplicationBase.appContext);
    }

    public static String getTwitterToken(final Context context) {
        return PrefsHelper.getStringOrDefault(PrefsHelper.TWITTER_ACCESS_TOKEN_KEY, ApplicationBase.appContext, "-1");
    }

    public static void setTwitterToken(final String twitterToken, final Context context) {
        PrefsHelper.setString(PrefsHelper.TWITTER_ACCESS_TOKEN_KEY, twitterToken, ApplicationBase.appContext);
    }

    public static String getSavedCustomerId(final Context activity) {
        return PrefsHelper.getStringOrDefault(PrefsHelper.CLIENT_ID_KEY, ApplicationBase.appContext, "-1");
    }

    public static void setSavedCustomerId(final Context activity, final String customerId) {
        PrefsHelper.setString(PrefsHelper.CLIENT_ID_KEY, customerId, ApplicationBase.appContext);
    }

    /**
     * Sets the flag to true whatever newFlag holds; use setProfileChanged(false) to clear it.
     */
    public static void markProfileChanged(final boolean newFlag) {
        profileChanged = true;
    }


    /**
     * Marks the session logged in, stores the nickname and derives the analytics register type
     * from the saved sign-in method. It then opens YesNoActivity on the registration path or
     * TabActivity on the login path, finishes the calling activity after a delay and logs the
     * matching events. It always returns null.
     */
    public static String onLoginSuccess(final Activity activity, final String nickname, final String email, final String password, final String genderId, final String birthday, final String photoPath) {
        setLoggedIn(activity, 1);
        setNickname(nickname);
        String registerType;
        // Stored "1" maps to fb and "2" to tw. Anything else, including the default "3" that
        // logout restores, maps to email.
        if (getSignInMethod().equals("1")) {
            registerType = "fb";
        } else if (getSignInMethod().equals("2")) {
            registerType = "tw";
        } else {
            registerType = "email";
        }
        // First time 1 takes the registration path; every other value is treated as a login.
        if (getFirstTime() == 1) {
            final Intent photo = new Intent(activity, YesNoActivity.class);
            // NEW_TASK with CLEAR_TASK starts the next screen in a fresh task, so Back cannot
            // return to the login screens.
            photo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(photo);
            AppHelper.finishAfterDelay(activity);
            // The uid is inserted unquoted. For example, a saved id of 42 gives {"uid":42}, and no
            // saved id gives {"uid":-1}.
            LoginRequests.trackEvent("Register",
                    "clickFB",
                    "{\"uid\":" + AppHelper.getSavedCustomerId(activity) + "}");
            AnalyticsEvents.logRegister(registerType, email);
        } else {
            final Intent profileView = new Intent(activity, TabActivity.class);
            profileView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(profileView);
            AppHelper.finishAfterDelay(activity);
            AnalyticsEvents.logLogin(registerType);
            LoginRequests.trackEvent("Login",
                    registerType + "Login",
                    "{\"uid\":" + AppHelper.getSavedCustomerId(activity) + "}");
        }
        return null;
    }

    /**
     * Finishes the activity about 1000 ms later from a background thread, so the caller's thread
     * is not blocked. If that thread is interrupted during the sleep, finish is never called.
     */
    public static void finishAfterDelay(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    activity.finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public static void setAutoPlayPending(final String pending) {
        PrefsHelper.setString(PrefsHelper.AUTO_PLAY_KEY, pending, ApplicationBase.appContext);

    }

    public static String getAutoPlayPending() {
        return PrefsHelper.getStringOrDefault(PrefsHelper.AUTO_PLAY_KEY, ApplicationBase.appContext, "0");
    }

    public static void ignoreError(final Exception e, final String message) {
    }

    public static void setSignInMethod(final String signInMethod) {
        PrefsHelper.setString(PrefsHelper.REGISTER_TYPE_KEY, signInMethod, ApplicationBase.appContext);
    }

    public static String getSignInMethod() {
        // "3" is the value onLoginSuccess maps to email and the value logout and resetSession
        // write back.
        return PrefsHelper.getStringOrDefault(PrefsHelper.REGISTER_TYPE_KEY, ApplicationBase.appContext, "3");
    }

    public static void setFirstTime(final int firstTime) {
        AppHelper.firstTime = firstTime;
    }

    public static int getFirstTime() {
        return firstTime;
    }

    public static StartActivity getStartActivity() {
        return startActivity;
    }

    /**
     * Returns "0" when no config can be loaded. Otherwise it returns CurrentVersion, which
     * optString turns into "" when the key is absent.
     */
    public static String getConfigVersion(final Context context) {
        if (AppHelper.loadConfig(context) == null) {
            return "0";
        }
        return AppHelper.loadConfig(ApplicationBase.appContext).settings.optString("CurrentVersion");

    }

    /**
     * The logger is built with the given activity as its Context, and both fields are replaced
     * together on each call.
     */
    public static void initAppCallbacks(final BaseActivity activity) {
        appCallbacks = activity;
        eventLogger = AppEventsLogger.newLogger(appCallbacks);
    }

    public static BaseActivity getAppCallbacks() {
        return appCallbacks;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(ApplicationBase.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getNickname() {
        return PrefsHelper.getStringOrDefault(PrefsHelper.CLIENT_NAME_KEY, ApplicationBase.appContext, "-1");
    }

    public static void setNickname(final String nickname) {
        PrefsHelper.setString(PrefsHelper.CLIENT_NAME_KEY, nickname, ApplicationBase.appContext);
    }

    public static String getPendingPostId() {
        // Passes null as the default, so callers must handle a missing post id.
        return PrefsHelper.getStringOrDefault(PrefsHelper.POST_TO_LOAD_KEY, ApplicationBase.appContext, null);
    }

    public static void setPendingPostId(final String postId) {
        PrefsHelper.setString(PrefsHelper.POST_TO_LOAD_KEY, postId, ApplicationBase.appContext);
    }

    public static boolean isAutoRefresh() {
        return autoRefresh;
    }

    public static void setAutoRefresh(final boolean autoRefresh) {
        AppHelper.autoRefresh = autoRefresh;
    }

    public static void setLastErrorMessage(final String lastErrorMessage) {
        AppHelper.lastErrorMessage = lastErrorMessage;
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Puts the stored sign-in (secret, uid, email, its verified flag, sign-in method and social
     * ids) back to the getters' defaults, with no server call. Callers clear the logged-in flag
     * themselves with setLoggedIn(context, 0).
     */
    public static void resetSession(final Context context) {
        setSecret(context, "-1");
        setSavedCustomerId(context, "-1");
        setEmail(context, "-1");
        setEmailVerified(context, false);
        setSignInMethod("3");
        setFacebookId("-1", context);
        setFacebookToken("-1", context);
        setTwitterId("-1", context);
        setTwitterToken("-1", context);
        setTwitterScreenName("-1", context);
    }

    // Clears the stored sign-in data and drops the push instance id
    public static void logout(final Context context) {
        // Runs before any local values are overwritten, so the stored secret and customer id still
        // hold their signed-in values during this call.
        ServerApi.logout();
        // These writes put back the defaults the getters pass ("3", "-1", false and 0), so the
        // getters read the same as on a fresh install.
        setSignInMethod("3");
        setFacebookToken("-1", context);
        setTwitterScreenName("-1", context);
        setTwitterId("-1", context);
        setFacebookId("-1", context);
        setTwitterToken("-1", context);
        // One false value is reused for the comment-intro, email-dialog and email-verified flags.
        final Boolean disabled = false;
        setCommentIntroShown(context, disabled);
        setEmail(context, "-1");
        setEmailDialogShown(context, disabled);
        setSecret(context, "-1");
        setSavedCustomerId(context, "-1");
        setEmailVerified(context, disabled);
        // Unlike resetSession, logout clears the logged-in flag itself, so isLoggedIn reads false
        // afterwards.
        setLoggedIn(context, 0);
        ServiceManager.getInstance().reset();
        final FacebookHelper helper = AppHelper.facebookHelper;
        // Only a helper that already exists is logged out. Going through getFacebookHelper here would
        // create one just to log it out.
        if (helper != null) {
            helper.logout();
        }
        try {
            // deleteInstanceId can throw IOException, which is only printed. Every preference
            // write above has already happened by then.
            if (FirebaseInstanceId.getInstance() != null) {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
