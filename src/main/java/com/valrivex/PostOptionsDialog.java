/*
 * Builds a dialog of actions for one feed post from the extras of the Intent given to the
 * constructor: repost, report, delete, share with friends, update the post image, and share to
 * Facebook, Twitter or WhatsApp. The constructor reads the extras, hides buttons by ownership,
 * repost status, privacy and installed packages, and wires each click; show2 then displays the
 * dialog at the bottom of the screen. Facebook sharing runs in steps: shareToFacebook uses a
 * cached MP4 if one exists, otherwise fetchVideoUrl asks the server for a video URL, downloadFile
 * hands it to DownloadManager, and downloadReceiver shares the file once the download completes.
 * downloadId and receiverRegistered are shared by that receiver and the dismiss listener, so the
 * receiver is unregistered once the dialog has closed and no download is pending.
 */
package com.valrivex;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.GraphResponse;
import com.valrivex.api.ApiMethods;
import com.valrivex.api.ApiUtils;
import com.valrivex.api.ServerApi;
import com.valrivex.api.network.ApiClient;
import com.valrivex.core.ActivityHost;
import com.valrivex.core.ApplicationBase;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.EventCenter;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.FacebookHost;
import com.valrivex.core.TwitterAPI;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.imagePicker.ImagePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

import org.json.JSONObject;

public class PostOptionsDialog implements ActivityHost, FacebookHost {
    /**
     * DownloadManager id of the pending video download, or 0 when there is none; downloadFile sets
     * it, downloadReceiver resets it and the dismiss listener checks it.
     */
    private long downloadId;
    /**
     * Starts true because the constructor registers downloadReceiver at once; releaseReceiver
     * clears it so the receiver is unregistered only once, since unregistering a receiver that is
     * not registered throws.
     */
    private boolean receiverRegistered = true;
    private String shareUrl;
    private String shareImageUrl;
    String mediaPath;
    private FeedTab.FeedMode origin;
    private String postId;
    private String ownerId;
    private String userId;
    private int source;
    private int feedIndex;
    private String trackingId;
    private int pictureId;
    private String username;
    private int displayMode;
    private boolean isShared;
    private String originalPostId;
    private String ownerIdKey;
    /**
     * Shared helper from AppHelper; the constructor attaches this dialog to it, and
     * shareToFacebook attaches it again before each share.
     */
    private FacebookHelper shareController;
    private int screenId;
    private TwitterAPI twitterApi;
    BaseActivity activity;
    private TextView cancelButton;
    private final View facebookDoneView;
    private TextView twitterButton;
    private TextView facebookButton;
    private TextView deleteButton;
    private TextView reportButton;
    private TextView repostButton;
    private TextView shareFriendsButton;
    private TextView whatsappButton;
    private TextView updateBgButton;
    private View updateBgDoneView;
    private View swfDoneView;
    private View whatsappDoneView;
    private View twitterDoneView;
    private View facebookDoneView2;
    private View repostDoneView;
    // Shares the downloaded post video once the DownloadManager finishes it
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completion broadcasts for other downloads, or ones without an id (the -1 default),
            // are ignored.
            long id = intent.getLongExtra("extra_download_id", -1);
            if(PostOptionsDialog.this.downloadId == id) {
                Log.e("Broadcast Called","called");
                // Hides the wait indicator that shareToFacebook showed before the fetch began.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideWait();
                    }
                });
                // Same external-storage path, built from the post id, that fetchVideoUrl
                // downloaded to; the two must stay in step or the share points at a missing file.
                String fn = "/Voicely/video/vlyPost_" + postId + ".mp4";
                String mp4Path = Environment.getExternalStorageDirectory() + fn;
                shareVideoFile("video/*", mp4Path);
                // Reset to 0 so that the dismiss listener can release the receiver if the dialog
                // is still open; if it has already closed, the receiver is released here instead.
                PostOptionsDialog.this.downloadId = 0;
                if (!dialog.isShowing()) {
                    releaseReceiver();
                }
            }
        }
    };
    LinearLayout container;
    Dialog dialog;
    boolean isOwnPost;
    public PostOptionsDialog(BaseActivity activity, Intent intent) {
        dialog = new Dialog(activity, R.style.PauseDialog);
        dialog.setContentView(R.layout.share_post_dlg);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Registered before any click can start a download. The dismiss listener releases it only
        // when no download is pending; otherwise downloadReceiver releases it after sharing.
        activity.registerReceiver(downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (downloadId == 0) {
                    releaseReceiver();
                }
            }
        });

        this.activity = activity;
        shareController = AppHelper.getFacebookHelper();
        shareController.attach(this);
        twitterApi = new TwitterAPI(this);
        container = dialog.findViewById(R.id.posts_dlg_container);
        LinearLayout layoutPostsDialogBackground = dialog.findViewById(R.id.posts_dlg_bg);

        // Each field comes from a FeedTab extra; missing ints default to 0 and missing booleans to
        // false.
        userId = intent.getStringExtra(FeedTab.customersIdKey);
        postId = intent.getStringExtra(FeedTab.spksIdKey);
        isOwnPost = intent.getBooleanExtra(FeedTab.isMyPostKey, false);
        source = intent.getIntExtra(FeedTab.spkTypeIdKey, 0);
        // TYPE must hold the name of a FeedTab.FeedMode constant; a missing or unknown name makes
        // valueOf throw, and the dialog is not built.
        origin = FeedTab.FeedMode.valueOf(intent.getStringExtra("TYPE"));
        feedIndex = intent.getIntExtra(FeedTab.spkTimeSecKey, 0);
        pictureId = intent.getIntExtra(FeedTab.spkTypeKey, 0);
        username = intent.getStringExtra(FeedTab.spkDescriptionAndTagsKey);
        displayMode = intent.getIntExtra(FeedTab.privacyIdKey, 0);
        isShared = intent.getBooleanExtra(FeedTab.isRepostKey, false);
        originalPostId = intent.getStringExtra(FeedTab.repostSpksIdKey);
        ownerId = intent.getStringExtra(FeedTab.nicknameKey);
        trackingId = intent.getStringExtra(FeedTab.feedSourceKey);
        screenId = intent.getIntExtra(FeedTab.postIndexKey, 0);

        repostButton = dialog.findViewById(R.id.repost);
        facebookButton = dialog.findViewById(R.id.shareFacebook);
        facebookDoneView = dialog.findViewById(R.id.after_fb);
        // The Facebook row shows only when ValriVexUtils reports the com.facebook.katana package
        // enabled; the privacy block below can hide it again.
        if (ValriVexUtils.isPackageEnabled("com.facebook.katana")) {
            facebookButton.setVisibility(View.VISIBLE);
            facebookDoneView.setVisibility(View.VISIBLE);
        } else {
            facebookButton.setVisibility(View.GONE);
            facebookDoneView.setVisibility(View.GONE);
        }
        twitterButton = dialog.findViewById(R.id.shareTwitter);
        whatsappButton = dialog.findViewById(R.id.shareWhatsapp);
        updateBgButton = dialog.findViewById(R.id.updateBg);
        repostDoneView = dialog.findViewById(R.id.after_repost);
        // Looks up the same id as facebookDoneView, so both fields refer to one view.
        facebookDoneView2 = dialog.findViewById(R.id.after_fb);
        twitterDoneView = dialog.findViewById(R.id.after_tw);
        whatsappDoneView = dialog.findViewById(R.id.after_wa);
        swfDoneView = dialog.findViewById(R.id.after_swf);
        updateBgDoneView = dialog.findViewById(R.id.after_updateBg);
        reportButton = dialog.findViewById(R.id.ReportPost);
        deleteButton = dialog.findViewById(R.id.DeletePost);
        shareFriendsButton = dialog.findViewById(R.id.SharePostWithFriends);
        cancelButton = dialog.findViewById(R.id.cancelBtn);
        // Own posts can be deleted but not reported; the image can be updated only on an own post
        // that is not a repost.
        if(isOwnPost) {
            reportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            if(!isShared) {
                updateBgButton.setVisibility(View.VISIBLE);
                updateBgDoneView.setVisibility(View.VISIBLE);
            } else {
                updateBgButton.setVisibility(View.GONE);
                updateBgDoneView.setVisibility(View.GONE);
            }
        } else {
            reportButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            updateBgButton.setVisibility(View.GONE);
            updateBgDoneView.setVisibility(View.GONE);
        }
        // Someone else's post with privacy 2 cannot be shared
        if (displayMode == 2 && !isOwnPost) {
            repostButton.setVisibility(View.GONE);
            repostDoneView.setVisibility(View.GONE);
            facebookButton.setVisibility(View.GONE);
            facebookDoneView2.setVisibility(View.GONE);
            twitterButton.setVisibility(View.GONE);
            twitterDoneView.setVisibility(View.GONE);
            whatsappButton.setVisibility(View.GONE);
            whatsappDoneView.setVisibility(View.GONE);
            shareFriendsButton.setVisibility(View.GONE);
            swfDoneView.setVisibility(View.GONE);
        }
        // Checked last, so WhatsApp stays hidden whenever its package is not enabled, whatever the
        // ownership and privacy rules chose.
        if(!ValriVexUtils.isPackageEnabled("com.whatsapp")) {
            whatsappButton.setVisibility(View.GONE);
            whatsappDoneView.setVisibility(View.GONE);
        }
        // Taps on the container view dismiss the dialog just like Cancel, and dismissing also runs
        // the dismiss listener.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        JSONObject settings = AppHelper.loadConfig(ApplicationBase.appContext).settings;
        // optString gives an empty string for a missing setting. Example: with prefix P, postId
        // "123" and pictureId 7, shareUrl is P123 and shareImageUrl is P7.jpg.
        shareUrl = settings.optString("LPPlayerLinkShort") + postId;
        shareImageUrl = settings.optString("HMOSharePicturePath") + pictureId + ".jpg";
        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the repost screen starts, and the same extras
                // keys carry the post's data on.
                dismissDialog();
                Intent intent = new Intent(PostOptionsDialog.this.activity, RepostActivity.class);
                intent.putExtra(FeedTab.nicknameKey, ownerId);
                intent.putExtra(FeedTab.spksIdKey, postId);
                intent.putExtra(FeedTab.spkTypeIdKey, source);
                intent.putExtra(FeedTab.customersIdKey, userId);
                intent.putExtra(FeedTab.spkTypeKey, pictureId);
                intent.putExtra(FeedTab.spkDescriptionAndTagsKey, username);
                intent.putExtra(FeedTab.privacyIdKey, displayMode);
                intent.putExtra(FeedTab.isMyPostKey, isOwnPost);
                intent.putExtra(FeedTab.postIndexKey, screenId);
                PostOptionsDialog.this.activity.startActivity(intent);
                LoginRequests.trackEvent("PostOptions", "clickRepost", LoginRequests.buildUidPayloadWithSpk(postId));
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other actions, this one does not dismiss the dialog, so it stays open
                // behind the wait indicator. Integer.valueOf throws on a null or non-numeric
                // userId, which ends the click before the share starts.
                ServerApi.sendRequestWithThreeInts(postId, 1, pictureId, Integer.valueOf(userId));
                LoginRequests.trackEvent("PostOptions","clickShareFB", LoginRequests.buildUidPayloadWithSpk(postId));
                shareToFacebook();
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                LoginRequests.trackEvent("PostOptions", "clickShareTwitter", LoginRequests.buildUidPayloadWithSpk(postId));
                shareToTwitter();
            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                shareToWhatsapp();
                LoginRequests.trackEvent("PostOptions", "clickShareWhatsapp", LoginRequests.buildUidPayloadWithSpk(postId));
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                Intent intent = new Intent(PostOptionsDialog.this.activity, ReportDialog.class);
                String key;
                String value;
                // For a repost, the original post's id is reported, under the same extra key.
                if(!isShared) {
                    key = FeedTab.spksIdKey;
                    value = postId;
                } else {
                    key = FeedTab.spksIdKey;
                    value = originalPostId;
                }
                intent.putExtra(key, value);
                intent.putExtra(FeedTab.spkTypeIdKey, source);
                intent.putExtra(FeedTab.spkTimeSecKey, feedIndex);
                PostOptionsDialog.this.activity.startActivity(intent);
                LoginRequests.trackEvent("PostOptions", "clickReport", LoginRequests.buildUidPayloadWithSpk(postId));
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                // The confirmation is requested from a worker thread; showDeleteConfirm posts its
                // dialog to the UI thread itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showDeleteConfirm((String)null, "Delete this Voicely post?", "Delete", "Cancel");
                        LoginRequests.trackEvent("PostOptions", "clickDelete", LoginRequests.buildUidPayloadWithSpk(postId));
                    }
                }).start();
            }
        });
        shareFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                Intent intent = new Intent(PostOptionsDialog.this.activity, ShareWithFriendsActivity.class);
                intent.putExtra(FeedTab.spksIdKey, postId);
                intent.putExtra(FeedTab.customersIdKey, userId);
                intent.putExtra(FeedTab.spkTypeIdKey, source);
                intent.putExtra(FeedTab.spkTypeKey, pictureId);
                intent.putExtra(FeedTab.spkDescriptionAndTagsKey, username);
                intent.putExtra(FeedTab.privacyIdKey, displayMode);
                intent.putExtra(FeedTab.isMyPostKey, isOwnPost);
                intent.putExtra(FeedTab.postIndexKey, screenId);
                PostOptionsDialog.this.activity.startActivity(intent);
                LoginRequests.trackEvent("PostOptions", "clickOtherShareOptions", LoginRequests.buildUidPayloadWithSpk(postId));
            }
        });
        updateBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                // The picker is shown with this dialog's mediaPath and postId, before the camera
                // permission check runs.
                ImagePickerDialog imagePickerDialog = ImagePickerDialog.
                        newInstance(mediaPath, "", false, "", postId);
                imagePickerDialog.show(PostOptionsDialog.this.activity.getFragmentManager(), "Custom Bottom Sheet");
                LoginRequests.trackEvent("PostOptions", "clickUpdatePostImage", LoginRequests.buildUidPayloadWithSpk(postId));
                PermissionUtils.checkOrRequestPermissions(PostOptionsDialog.this.activity, PermissionUtils.CAMERA_PERMISSIONS);
            }
        });
    }

    /**
     * Posts a multipart form that names the ApiMethods.GetInstaFBMP4Url function, with device, app
     * and OS fields, the saved customer id and secret, and the post id. The reply is handled
     * asynchronously. Every failure path hides the wait indicator that shareToFacebook showed; on
     * success the work goes on in downloadFile.
     */
    private void fetchVideoUrl(final String spksId) {
        okhttp3.RequestBody func = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, ApiMethods.GetInstaFBMP4Url);
        okhttp3.RequestBody deviceType = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getDeviceModelFull(activity));
        okhttp3.RequestBody valriVexAppVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getAppVersion());
        okhttp3.RequestBody osVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsRelease(activity));
        okhttp3.RequestBody osId = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsId());
        okhttp3.RequestBody secret = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSecret(activity));
        okhttp3.RequestBody uid = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSavedCustomerId(activity));
        okhttp3.RequestBody spks_ID = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, spksId);
        okhttp3.RequestBody lastIndex = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, "-1");
        HashMap<String, okhttp3.RequestBody> params = new HashMap<>();
        params.put("func", func);
        params.put("deviceType", deviceType);
        params.put("osVersion", osVersion);
        params.put("os_ID", osId);
        params.put("valriVexAppVersion", valriVexAppVersion);
        params.put("secret", secret);
        params.put("uid", uid);
        params.put("spks_ID", spks_ID);
        params.put("lastIndex", lastIndex);
        Call<okhttp3.ResponseBody> call = ApiClient.Holder.getService().post(params);
        call.enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                t.printStackTrace();
                activity.hideWait();
            }

            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                // Only HTTP 200 is parsed. ApiUtils.getErrorMessage is checked before status, and
                // a missing status or MP4Url throws JSONException, which lands in the catch and
                // hides the wait indicator.
                if(response.code() == 200) {
                    try {
                        String responseString = new String(response.body().bytes());
                        JSONObject obj = new JSONObject(responseString);
                        String error = ApiUtils.getErrorMessage(activity, obj);
                        if(error != null) {
                            activity.hideWait();
                            activity.ShowSimpleDialog("", error);
                            return;
                        }
                        if(obj.getString("status").equalsIgnoreCase("Success")) {
                            // File.mkdirs also creates /Voicely when it does not exist yet.
                            File dir = new File(Environment.getExternalStorageDirectory() + "/Voicely/video");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            final String mp4SavePath = Environment.getExternalStorageDirectory() + "/Voicely/video/vlyPost_" + spksId + ".mp4";
                            File mp4SaveFile = new File(mp4SavePath);
                            // A file already cached for this post is not downloaded again.
                            if(!mp4SaveFile.exists()) {
                                List<String> listFile = new ArrayList<>();
                                // Only one cached post video is kept
                                File[] files = dir.listFiles();
                                if (files != null && files.length > 0) {
                                    for (File file : files) {
                                        file.delete();
                                    }
                                }
                                // downloadFile returns at once; the share happens later, in
                                // downloadReceiver.
                                downloadFile(obj.getString("MP4Url"), mp4SaveFile);
                            }
                        } else {
                            activity.hideWait();
                        }

                    } catch (Exception e) {
                        activity.hideWait();
                        e.printStackTrace();
                    }
                } else {
                    activity.hideWait();
                }
            }
        });
    }

    /**
     * Runs on a new thread. With the com.facebook.katana package enabled, the video is queued with
     * DownloadManager to destFile, with its notification hidden and metered or roaming networks
     * allowed, and the returned id is stored for downloadReceiver. Otherwise the URL is shared as
     * a link, and no download or broadcast follows.
     */
    private void downloadFile(final String url, final File destFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(ValriVexUtils.isPackageEnabled("com.facebook.katana")) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                            .setTitle("Downloading File")
                            .setDescription("Downloading")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                            .setDestinationUri(Uri.fromFile(destFile))
                            .setAllowedOverMetered(true)
                            .setAllowedOverRoaming(true);
                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadId = downloadManager.enqueue(request);
                } else {
                    shareController.shareLink("","Check out this post via @Voicely " + username + " ",url);
                }
            }
        }).start();
    }

    private void shareVideoFile(String mimeType, String fn) {
        final File localFile = new File(fn);
        // The authority is the package name plus .provider, which must match a provider declared
        // by the app, and the file must lie under that provider's configured paths or
        // getUriForFile throws.
        Uri u = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider", localFile);
        // The content Uri goes to shareVideo together with the preview image URL and the post
        // link.
        shareController.shareVideo("","Check out this post via @Voicely " + username + " ", u, shareImageUrl, shareUrl);
    }
    /**
     * Posts a status through TwitterAPI with the card link, then reports the share to the server
     * with 2 and source.
     */
    private void shareViaTwitterApi() {
        String text = "Check out this post via @VoicelyApp " + username + " " + (shareUrl + "/card/1");
        TwitterAPI.shareStatus(activity, text);
        ServerApi.sendRequestWithThreeInts(postId, 2, source, Integer.valueOf(userId));
    }

    /**
     * When not logged in, login starts and nothing else happens here; onProfileLoaded calls this
     * method again, so the share resumes once the profile loads. When logged in and no cached file
     * exists, the wait indicator stays up until downloadReceiver or a failure in fetchVideoUrl
     * hides it.
     */
    public void shareToFacebook() {
        shareController.attach(this);
        if (shareController.isLoggedIn()) {
            activity.showWait();
            String fn = "/Voicely/video/vlyPost_" + postId + ".mp4";
            // fn and saveDir describe the same file: the one fetchVideoUrl saves and
            // downloadReceiver shares.
            String saveDir = Environment.getExternalStorageDirectory() + "/Voicely/video/vlyPost_" + postId + ".mp4";
            File f = new File(saveDir);
            if(f.exists()) {
                String mp4Path = Environment.getExternalStorageDirectory() + fn;
                activity.hideWait();
                shareVideoFile("video/*", mp4Path);
            } else {
                fetchVideoUrl(postId);
            }
        } else {
            shareController.login();
        }
    }

    /**
     * Safe to call from a worker thread, as the delete click does, because the dialog is posted to
     * the UI thread. The yes action runs the delete request on a new thread; the no action adds
     * nothing further.
     */
    public void showDeleteConfirm(final String title, final String body, final String okButton, final String cancelButton) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.showYesNoDialog(body, PostOptionsDialog.this.activity, okButton, cancelButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showWait();
                                    // A repost deletes by originalPostId and fires REPOST_DELETED;
                                    // otherwise postId and POST_DELETED. Dialogs opened from the
                                    // profile also drop the item from the own profile tab's list.
                                    if (!isShared) {
                                        ServerApi.sendRequestWithIntAndStrings(postId, source, String.valueOf(feedIndex), trackingId);
                                        EventCenter.getInstance().dispatchEvent(EventCenter.POST_DELETED, new Object[]{postId});
                                        if (origin.equals(FeedTab.FeedMode.PROFILE)) {
                                            AppHelper.getOwnProfileTab().setFeedFilter(postId);
                                        }
                                    } else {
                                        ServerApi.sendRequestWithIntAndStrings(originalPostId, source, String.valueOf(feedIndex), trackingId);
                                        EventCenter.getInstance().dispatchEvent(EventCenter.REPOST_DELETED, new Object[]{originalPostId});
                                        if (origin.equals(FeedTab.FeedMode.PROFILE)) {
                                            AppHelper.getOwnProfileTab().setFeedKeyword(originalPostId);
                                        }
                                    }
                                    // Marks the profile changed for either branch, after the events
                                    // have been dispatched.
                                    AppHelper.setProfileChanged(true);
                                    activity.hideWait();
                                    activity.sendGoogleAnalyticsEvent("Share", "Deleted", null);
                                }
                            }).start();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * FacebookHost callback; retrying the share here completes the flow that shareToFacebook began
     * with login.
     */
    @Override
    public void onProfileLoaded(JSONObject data, GraphResponse response) {
        shareToFacebook();
    }


    public void shareToTwitter() {
        if(ValriVexUtils.isPackageEnabled("com.twitter.android")) {
            // The message and the card link are each URL-encoded into the text and url query
            // parameters of the tweet intent.
            String url = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                    ValriVexUtils.urlEncode("Check out this post via @VoicelyApp " + username + " "),
                    ValriVexUtils.urlEncode(shareUrl + "/card/1"));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            final PackageManager manager = activity.getPackageManager();
            final List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
            // Pins the intent to a resolved package whose name starts with com.twitter; when
            // several match, the last one wins, and when none match, the system resolves the
            // intent.
            for (final ResolveInfo app : list) {
                if (app.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                    intent.setPackage(app.activityInfo.packageName);
                }
            }
            activity.startActivity(intent);
        } else {
            // Runs off the UI thread; a "-1" Twitter token starts authorization, anything else posts
            // straight away.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!AppHelper.getTwitterToken(activity).equals("-1")) {
                        shareViaTwitterApi();
                    } else {
                        twitterApi.startAuthorization();
                    }
                }
            }).start();
        }
    }

    /**
     * The given text is ignored: any showToast call on this host, such as one from the TwitterAPI
     * built with it, posts the status instead.
     */
    @Override
    public void showToast(String text) {
        shareViaTwitterApi();
    }

    public void shareToWhatsapp() {
        if(ValriVexUtils.isPackageEnabled("com.whatsapp")) {
            // Sends plain text containing shareUrl straight to the com.whatsapp package; when that
            // package is not enabled, a simple dialog says so instead.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi, \n\nI wanted to share this post with you " +
                    (shareUrl) + " \n\nGet Voicely for iPhone and Android: http://get.voicely.example");
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.whatsapp");
            activity.startActivity(shareIntent);
        } else {
            activity.ShowSimpleDialog("", "WhatsApp is not installed on your device");
        }
    }
    /**
     * Dismissing fires the dismiss listener set in the constructor, which releases the receiver
     * when no download is pending.
     */
    public void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
        }
    }
    /**
     * Called from both the dismiss listener and downloadReceiver; the flag stops a second call
     * from unregistering again.
     */
    private void releaseReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver(downloadReceiver);
        }
    }
    public void show2() {
        // Full width and wrap height, plus the animation, are set before show; gravity is set
        // after it, so the dialog opens along the bottom of the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        LoginRequests.trackScreen("PostOptions");
    }
    /**
     * ActivityHost callback that gives helpers the activity hosting this dialog.
     */
    @Override
    public Activity getBaseActivity() {
        return activity;
    }
}
