/*
 * Shows a grid of sharing targets for one post, whose ids and caption text come from the launching
 * intent, and sends each tap to its own share route: a plain-text intent, the clipboard, a public
 * download through the system DownloadManager, or a video share for Facebook or Instagram. The two
 * video routes follow one path. An MP4 already cached in the external video folder is shared at
 * once. Otherwise fetchVideoAndShare asks the server for an MP4 URL, downloadVideo enqueues it and
 * stores its id, and downloadReceiver shares the file when that id completes. pendingShareTarget
 * must be set before fetchVideoAndShare runs, because both the server callback and the receiver
 * branch on it.
 */
package com.valrivex;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.GraphResponse;
import com.valrivex.api.ApiMethods;
import com.valrivex.api.ApiUtils;
import com.valrivex.api.ServerApi;
import com.valrivex.api.network.ApiClient;
import com.valrivex.core.ActivityHost;
import com.valrivex.core.ApplicationBase;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.FacebookHost;
import com.valrivex.core.TwitterAPI;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareWithFriendsActivity extends BaseActivity implements
		ActivityHost, FacebookHost {

	GridView gridView;
	BaseActivity baseActivity;
	/**
	 * Parsed with Integer.valueOf whenever a share is reported to the server, so a non-numeric
	 * value throws NumberFormatException at that point.
	 */
	private String sourceId;
	/**
	 * Names the cached MP4, the public download file and every server request made here.
	 */
	private String postId;
	boolean isPrivate;
	private int postType;
	/**
	 * Appended to the settings picture prefix to form sharePicturePath, and sent in the Facebook
	 * and mail share reports.
	 */
	private int pictureId;
	/**
	 * Caption text from the description-and-tags extra, placed into the tweet, Facebook and
	 * Instagram captions.
	 */
	private String shareLink;
	/**
	 * Settings short-link prefix followed by postId, so a prefix P and postId 42 give P42. This is
	 * the URL that every text share, the clipboard and the tweet card carry.
	 */
	private String shareUrl;
	private String sharePicturePath;
	private ImageButton closeButton;
	private LinearLayout container;
	private FacebookHelper shareHelper;
	List<ShareOption> shareOptions;
	private boolean closed;
	private Button logoButton;
	AsyncTask mp4Task = null;
	/**
	 * Id of the latest downloadVideo enqueue; a later call overwrites it, so only the newest video
	 * download can trigger a share.
	 */
	private long downloadId;
	/**
	 * Holds "facebook" or "Instagram", compared case-insensitively. While it is empty, a matching
	 * download completion shares nothing.
	 */
	private String pendingShareTarget = "";


	/**
	 * One grid cell. actionType, not the list position, drives the click dispatch, because several
	 * options are added only when their app is present and positions shift.
	 */
	public class ShareOption {
		String title;
		int actionType;
		int iconRes;

		ShareOption(String title, int iconRes, int actionType) {
			this.title = title;
			this.actionType = actionType;
			this.iconRes = iconRes;
		}

	}

	@Override
	public void onProfileLoaded(JSONObject response, GraphResponse graphResponse) {
		baseActivity.showWait();
		pendingShareTarget = "facebook";

		String name = "/Parlora/video/parloraPost_" + postId + ".mp4";
		String filePath = Environment.getExternalStorageDirectory() + name;

		File videoFileDir = new File(filePath);

		// A cached MP4 from an earlier fetch is shared immediately. Otherwise the wait indicator
		// stays up until the fetch fails or downloadReceiver fires.
		if (videoFileDir.exists()) {

			String name1 = "/Parlora/video/parloraPost_" + postId + ".mp4";
			String filePath1 = Environment.getExternalStorageDirectory() + name1;

			baseActivity.hideWait();
			shareVideoFile("video/*", filePath1);

		} else {

			fetchVideoAndShare(postId);
		}

	}

	@Override
	public void showToast(String message) {
		shareToTwitter();
	}

	private void shareToTwitter() {
		// The trailing space separates the caption from the card URL appended below. For example,
		// shareLink "hi #tag" and shareUrl U give the text "Check out this post via
		// @ParloraOfficial hi #tag U/card/1".
		String tweetText = "Check out this post via @ParloraOfficial " + shareLink + " ";
		String tweetUrl = shareUrl + "/card/1";

		TwitterAPI.shareStatus(baseActivity, tweetText + tweetUrl);

		// Reports the share with code 2 and the post type. It runs on whatever thread called
		// shareToTwitter, which is a new background thread when the grid tap reaches it.
		ServerApi.sendRequestWithThreeInts(
				postId,
				2,
				postType,
				Integer.valueOf(sourceId));
	}

	@Override
	public Activity getBaseActivity() {
		return this;
	}

	@Override
	public int getLayoutXML() {
		return R.layout.share_with_friends;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseActivity = this;

		// Registered here and unregistered in onDestroy, so it hears every video download that
		// finishes while the activity exists.
		registerReceiver(downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));

		container = (LinearLayout) baseActivity
				.findViewById(R.id.share_with_friends_layout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false, then inserted at index 0 so the bar sits above the
		// layout's own children. The title and close buttons are looked up only after this
		// insertion.
		FrameLayout barLayout = (FrameLayout) inflater.inflate(
				R.layout.bar, container,
				false);
		container.addView(barLayout, 0);

		logoButton = (Button) baseActivity.findViewById(R.id.logoBtn);
		logoButton.setBackgroundResource(R.color.transparent);
		logoButton.setText("SHARE WITH FRIENDS");
		
		closeButton = (ImageButton) baseActivity
				.findViewById(R.id.leftBtn);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setImageResource(R.drawable.share_x_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels mp4Task only when it has been set, then finishes the activity.
				closed = true;
				if (mp4Task != null) {
					mp4Task.cancel(true);
				}
				finish();
			}
		});

		TextView tvMp4Processing = (TextView) findViewById(R.id.tvMp4Processing);
		ProgressBar pbMp4Processing = (ProgressBar) findViewById(R.id.progressBarMp4Processing);

		shareHelper = new FacebookHelper(this);
		shareHelper.attach(this);
		// A Twitter sign-in started here reports back to showToast, which then shares.
		new TwitterAPI(this);

		final Intent intent = getIntent();

		// data extras
		sourceId = intent.getStringExtra(IntentExtras.customersIdKey);
		postId = intent.getStringExtra(IntentExtras.spksIdKey);
		isPrivate = intent.getBooleanExtra(IntentExtras.isMyPostKey, false);
		postType = intent.getIntExtra(IntentExtras.spkTypeIdKey, 0);
		intent.getIntExtra(IntentExtras.spkTimeSecKey, 0);
		pictureId = intent.getIntExtra(IntentExtras.spkTypeKey, 0);
		shareLink = intent
				.getStringExtra(IntentExtras.spkDescriptionAndTagsKey);
		intent.getIntExtra(IntentExtras.privacyIdKey, 0);
		intent.getBooleanExtra(IntentExtras.isRepostKey, false);
		intent.getStringExtra(IntentExtras.repostSpksIdKey);
		intent.getIntExtra(IntentExtras.postIndexKey, -1);
		intent.getIntExtra(IntentExtras.defaultImgKey, 1);
		intent.getStringExtra(IntentExtras.imagePathKey);

		//setup the action buttons
		shareOptions = new ArrayList<ShareOption>();

		// Facebook, Messenger, WhatsApp and Instagram appear only when their package is enabled.
		// Twitter, Message, Mail and Download are always listed.
		if (ValriVexUtils.isPackageEnabled("com.facebook.katana")) {
			shareOptions.add(new ShareOption("Facebook",
					R.drawable.share_fb_btn, 0));

		}
		if (ValriVexUtils.isPackageEnabled("com.facebook.orca")) {
			shareOptions.add(new ShareOption("Messenger",
					R.drawable.share_messenger_btn, 7));

		}
		shareOptions.add(new ShareOption("Twitter",
				R.drawable.share_twitter_btn, 1));
		if (ValriVexUtils.isPackageEnabled("com.whatsapp")) {
			shareOptions.add(new ShareOption("Whatsapp",
					R.drawable.share_whatsapp_btn, 6));
		}
		shareOptions.add(new ShareOption("Message",
				R.drawable.share_message_btn, 5));
		shareOptions.add(new ShareOption("Mail", R.drawable.share_mail_btn,
				3));
		// optInt reads a missing Privacy_ID as 0, so Copy Link then depends only on isPrivate
		// being false.
		if (AppHelper.getUserJson(ApplicationBase.appContext)
				.optInt("Privacy_ID") == 1 || isPrivate == false) {
			shareOptions.add(new ShareOption("Copy Link",
					R.drawable.share_copy_btn, 2));
		}
		if (ValriVexUtils.isPackageEnabled("com.instagram.android")) {
			shareOptions.add(new ShareOption("Instagram",
					R.drawable.share_insta_btn, 8));
		}
		shareOptions.add(new ShareOption("Download",
				R.drawable.share_download_btn, 4));

		JSONObject userJson = AppHelper.loadConfig(ApplicationBase.appContext).settings;

		// optString yields "" for a missing key, so shareUrl falls back to the bare postId. A
		// prefix S and pictureId 7 give the picture path S7.jpg.
		shareUrl = userJson.optString("LPPlayerLinkShort") + postId;
		sharePicturePath = userJson.optString("HMOSharePicturePath")
				+ pictureId + ".jpg";
		ShareOptionAdapter adapter = new ShareOptionAdapter(this, shareOptions);
		gridView = (GridView) findViewById(R.id.share_grid);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Resolves the action code through the list, because the same position can hold
				// different options on different devices.
				int index = shareOptions.get(position).actionType;
				// Branches that fall through fill event and crmParams for the shared trackEvent
				// call at the end. The 8, 1 and 6 branches return early, tracking on their own or
				// not at all.
				String event = "";
				String crmParams = "";
				if (index == 0) {
					event = "clickFB";
					baseActivity.sendGoogleAnalyticsEvent("Share",
							"share on facebook", null);
					// Re-attaches the helper to this activity before checking login, as onCreate
					// already does.
					shareHelper.attach(ShareWithFriendsActivity.this);
					if (shareHelper.isLoggedIn()) {
						baseActivity.showWait();
						pendingShareTarget = "facebook";
						String name = "/Parlora/video/parloraPost_" + postId
								+ ".mp4";
						String filePath = Environment
								.getExternalStorageDirectory() + name;
						File videoFileDir = new File(filePath);

						if (videoFileDir.exists()) {

							String name1 = "/Parlora/video/parloraPost_"
									+ postId + ".mp4";
							String filePath1 = Environment
									.getExternalStorageDirectory() + name1;
							baseActivity.hideWait();
							shareVideoFile("video/*", filePath1);
						} else {

							fetchVideoAndShare(postId);
						}
					} else {
						shareHelper.login();
					}

					// Sent on every Facebook tap, including one that only starts a login, and
					// before any video is shared.
					ServerApi.sendRequestWithThreeInts(
							postId,
							1,
							pictureId,
							Integer.valueOf(sourceId));
					crmParams = LoginRequests.buildUidPayloadWithSpk(postId);
				} else if (index == 2) {
					event = "clickCopyLink";
					// Before Honeycomb the text-only clipboard API is used; later releases take a
					// ClipData whose label is "Copied Text".
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager) baseActivity
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(shareUrl);
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) baseActivity
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(
								"Copied Text", shareUrl);
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(baseActivity, "Link copied",
							Toast.LENGTH_SHORT).show();
					crmParams = LoginRequests.buildUidPayloadWithSpk(postId);
				} else if (index == 3) {
					event = "clickEmail";
					final Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							"Check out this post via @ParloraOfficial");
					emailIntent.putExtra(Intent.EXTRA_TEXT,
							"Hi, \n\nI wanted to share this post with you "
									+ shareUrl
									+ " \n\nGet Parlora for iPhone and Android: http://links.example/get-app");

					// The report follows startActivity, so an ActivityNotFoundException skips it
					// and shows the toast instead.
					try {

						baseActivity.startActivity(Intent.createChooser(
								emailIntent, "Send mail..."));
						ServerApi.sendRequestWithThreeInts(
								postId,
								3,
								Integer.valueOf(pictureId),
								Integer.valueOf(sourceId));

					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(baseActivity,
								"There are no email clients installed.",
								Toast.LENGTH_SHORT).show();
					}
					crmParams = LoginRequests.buildUidPayloadWithSpk(postId);
				} else if (index == 5) {
					event = "clickMessage";
					// The sms: URI has no recipient; the body travels in the sms_body extra.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse("sms:"));
					sendIntent
							.putExtra(
									"sms_body",
									"Hi, \n\nI wanted to share this post with you "
											+ shareUrl
											+ " \n\nGet Parlora for iPhone and Android: http://links.example/join-app");

					baseActivity.startActivity(sendIntent);
					crmParams = LoginRequests.buildUidPayloadWithSpk(postId);
				} else if (index == 4) {
					event = "clickDownload";
					Toast.makeText(getApplicationContext(),
							"Download starting...", Toast.LENGTH_SHORT).show();

					// The server reply is JSON whose play-URL field gives the source; the file is
					// saved as postId plus that URL's extension in the public download folder.
					ServerApi.fetchWithIntCallback(postId, postType,
							new ServerApi.ResultCallback() {

								@Override
								public void onResult(String response) {
									try {
										String url = null;
										url = new JSONObject(response)
												.optString(IntentExtras.spkUrlToPlayKey);

										// file extension taken from the url without its query
										String cleanUrl = Uri.parse(url)
												.buildUpon().clearQuery()
												.build()
												.toString();
										// For example, ".../a.mp4?sig=1" is cleaned to
										// ".../a.mp4", giving ".mp4". A URL with no dot makes
										// lastIndexOf return -1, and substring(-1) throws, which
										// the catch below absorbs.
										String type = cleanUrl
												.substring(cleanUrl.lastIndexOf("."));

										String name = "/Parlora/download/"
												+ postId + type;
										String filePath = Environment
												.getExternalStorageDirectory()
												+ name;
										File file = new File(filePath);

										// Creates the download folder when missing;
										// DownloadManager needs the destination directory to
										// exist.
										file.getParentFile().mkdirs();
										DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
										DownloadManager.Request request = new DownloadManager.Request(
												Uri.parse(url))
												.setTitle(postId)
												.setDescription("Parlora Post")
												.setDestinationUri(
														Uri.fromFile(file))
												.setNotificationVisibility(
														DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
										// requestId is final so the anonymous receiver below can
										// compare completions against it.
										final long requestId = dm.enqueue(request);

										// A receiver is registered for each Download tap. It
										// toasts on its own download's completion only, and then
										// lets go of itself.
										BroadcastReceiver receiver = new BroadcastReceiver() {
											@Override
											public void onReceive(
													Context context,
													Intent intent) {
												// Completions of other downloads, including
												// downloadVideo's, return here and leave the
												// receiver registered.
												if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != requestId) return;
												getApplicationContext().unregisterReceiver(this);
												Toast.makeText(
														getApplicationContext(),
														"Download Completed",
														Toast.LENGTH_SHORT)
														.show();
											}
										};
										getApplicationContext().registerReceiver(
												receiver,
												new IntentFilter(
														DownloadManager.ACTION_DOWNLOAD_COMPLETE));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
					);
					crmParams = LoginRequests.buildUidPayloadWithSpk(postId);
				} else if (index == 8) {
					// Without storage access the request is raised with code 8 and the tap ends.
					// onRequestPermissionsResult then handles the outcome.
					if(!PermissionUtils.checkOrRequestPermissions(getBaseActivity(),
							PermissionUtils.STORAGE_PERMISSIONS,
							8)) {
						return;
					}

					baseActivity.showWait();
					// Set before the fetch so the server callback applies the length check and
					// downloadReceiver opens the chooser.
					pendingShareTarget = "Instagram";

					String name = "/Parlora/video/parloraPost_" + postId + ".mp4";
					String filePath = Environment
							.getExternalStorageDirectory() + name;
					File videoFileDir = new File(filePath);

					if (videoFileDir.exists()) {

						String name1 = "/Parlora/video/parloraPost_" + postId
								+ ".mp4";
						String filePath1 = Environment
								.getExternalStorageDirectory() + name1;
						baseActivity.hideWait();
						// Instagram receives the cached file through a general chooser rather than
						// the Facebook helper.
						shareFileChooser("video/*", filePath1);
					} else {

						fetchVideoAndShare(postId);
					}
					// Returns before the shared trackEvent, so this option logs no event.
					return;

				} else if (index == 7) {
					event = "clickMessenger";
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									"Hi, \n\nI wanted to share this post with you "
											+ shareUrl
											+ " \n\nGet Parlora for iPhone and Android: http://links.example/join-app");
					sendIntent.setType("text/plain");
					// Limits the intent to Messenger; if it cannot be resolved, an
					// ActivityNotFoundException leads to the dialog.
					sendIntent.setPackage("com.facebook.orca");
					try {
						startActivity(sendIntent);
					} catch (android.content.ActivityNotFoundException ex) {
						ShowSimpleDialog("",
								"Messenger is not installed on your device");
					}
					crmParams = LoginRequests.buildUidPayloadWithSpk(postId);
				} else if (index == 1) {
					// Tracked up front because both branches below end with the early return.
					LoginRequests.trackEvent("ShareWithFriends", "clickTwitter",
							LoginRequests.buildUidPayloadWithSpk(postId));
					if (ValriVexUtils.isPackageEnabled("com.twitter.android")) {
						String tweetUrl = String
								.format("https://twitter.com/intent/tweet?text=%s&url=%s",
										ValriVexUtils.urlEncode("Check out this post via @ParloraOfficial "
												+ shareLink + " "), ValriVexUtils
												.urlEncode(shareUrl + "/card/1"));
						final Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(tweetUrl));
						// The loop pins the intent to a package starting with "com.twitter", and
						// the last such match wins. With no match, any handler of the URL may open
						// it.
						for (ResolveInfo info : baseActivity.getPackageManager()
								.queryIntentActivities(twitterAppIntent, 0)) {
							if (info.activityInfo.packageName.toLowerCase().startsWith(
									"com.twitter")) {
								twitterAppIntent
										.setPackage(info.activityInfo.packageName);
							}
						}
						baseActivity.startActivity(twitterAppIntent);
					} else {
						// Used when the Twitter app is absent. Only this path sends the share
						// report, through shareToTwitter.
						Runnable shareToTwitterRunnable = new Runnable(){
							@Override
							public void run() {
								shareToTwitter();
							}
						};
						new Thread(shareToTwitterRunnable).start();
					}
					return;
				} else if (index == 6) {
					// Any exception, not only ActivityNotFoundException, shows the dialog. The
					// event is tracked only after startActivity succeeds.
					try {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										"Hi, \n\nI wanted to share this post with you "
												+ shareUrl
												+ " \n\nGet Parlora for iPhone and Android: http://links.example/join-app");
						sendIntent.setType("text/plain");
						sendIntent.setPackage("com.whatsapp");

						startActivity(sendIntent);
						LoginRequests.trackEvent("ShareWithFriends", "clickWhatsapp",
								LoginRequests.buildUidPayloadWithSpk(postId));

					} catch (Exception e) {
						ShowSimpleDialog("",
								"Whatsapp is not installed on your device");

					}
					return;
				}
				LoginRequests.trackEvent("ShareWithFriends", event, crmParams);

			}
		});
		LoginRequests.trackScreen("ShareWithFriends");
	}

	// shares the converted video once its download has finished
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1. Only the id stored by downloadVideo can match, so
			// completions from the Download option's enqueue, whose id only its own receiver
			// keeps, never start a share.
			long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId == referenceId) {
				// Rebuilds the same path that fetchVideoAndShare gave the download, then routes by
				// pendingShareTarget.
				baseActivity.hideWait();

				String name1 = "/Parlora/video/parloraPost_" + postId + ".mp4";
				String filePath1 = Environment.getExternalStorageDirectory() + name1;

				if (pendingShareTarget.equalsIgnoreCase("Instagram")) {
					shareFileChooser("video/*", filePath1);
				} else if (pendingShareTarget.equalsIgnoreCase("facebook")) {
					shareVideoFile("video/*", filePath1);
				}
			}
		}
	};

	private void fetchVideoAndShare(final String postId) {
		// Each field is a plain form part: the API function name, device, OS and app details, the
		// stored secret and customer id, the post id, and lastIndex "-1".
		okhttp3.RequestBody func = okhttp3.RequestBody.create(
				okhttp3.MultipartBody.FORM,
				ApiMethods.GetInstaFBMP4Url);
		okhttp3.RequestBody deviceType = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getDeviceModelFull(mContext));
		okhttp3.RequestBody valrivexAppVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getAppVersion());
		okhttp3.RequestBody os_version = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsRelease(mContext));
		okhttp3.RequestBody appId = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsId());
		okhttp3.RequestBody secret = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSecret(mContext));
		okhttp3.RequestBody uid = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSavedCustomerId(mContext));
		okhttp3.RequestBody spks_ID = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, postId);
		okhttp3.RequestBody lastIndex = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, "-1");

		HashMap<String, okhttp3.RequestBody> params = new HashMap<>();
		params.put("func", func);
		params.put("deviceType", deviceType);
		params.put("osVersion", os_version);
		params.put("os_ID", appId);
		params.put("valriVexAppVersion", valrivexAppVersion);
		params.put("secret", secret);
		params.put("uid", uid);
		params.put("spks_ID", spks_ID);
		params.put("lastIndex", lastIndex);

		// Asynchronous; the wait indicator raised by the caller is dismissed on every outcome
		// except a successful download enqueue.
		ApiClient.INSTANCE.getApi().postForm(params).enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
			@Override
			public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {
				// A network failure only hides the wait; no message is shown.
				t.printStackTrace();
				baseActivity.hideWait();
			}

			@Override
			public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
				// Responses with any other status code only end the wait.
				if (response.code() == 200) {
					try {
						String Mp4Response = new String(response.body().bytes());
						final JSONObject dataObject = new JSONObject(Mp4Response);
						// A non-null server error message is shown in a dialog and ends the flow.
						String errorMsg = ApiUtils.getErrorMessage(mContext, dataObject);

						if (errorMsg != null) {
							baseActivity.hideWait();
							baseActivity.ShowSimpleDialog("", errorMsg);
						} else {
							// getString throws JSONException when "status" is missing; the catch
							// below then hides the wait.
							if (dataObject.getString("status").equalsIgnoreCase("Success")) {
								String videoPath = "/Parlora/video";
								File videoFileDir = new File(Environment.getExternalStorageDirectory() + videoPath);
								if (!videoFileDir.exists()) {
									videoFileDir.mkdirs();
								}

								String path = "/Parlora/video/parloraPost_" + postId + ".mp4";
								String filePath = Environment.getExternalStorageDirectory() + path;
								File videoFile = new File(filePath);
								// Callers fetch only when this file is missing, so this normally
								// holds.
								if (!videoFile.exists()) {
									List<File> fList = new ArrayList<File>();
									File[] filearray = videoFileDir.listFiles();
									if (filearray != null && filearray.length > 0) {
										// Clears the video folder first, so at most the current
										// post's MP4 stays cached; an earlier post's file is
										// removed.
										for (File file : filearray) {
											file.delete();
										}
									}


									final File file = new File(filePath);
									if (pendingShareTarget.equalsIgnoreCase("Instagram")) {
										// AudioLength must parse as an integer above 3, so "3" is
										// rejected and "4" accepted. A non-integer throws
										// NumberFormatException, caught below.
										if (Integer.parseInt(dataObject.getString("AudioLength")) > 3) {
											downloadVideo(dataObject.getString("MP4Url"), file);
										} else {
											baseActivity.hideWait();
											Toast.makeText(getApplicationContext(), "Instagram Video should be greater than 3 seconds", Toast.LENGTH_LONG).show();
										}
									} else if (pendingShareTarget.equalsIgnoreCase("facebook")) {
										// With the Facebook app present, the MP4 is downloaded and
										// later shared as a file. Without it, the MP4 URL goes
										// straight to shareLink and nothing is downloaded.
										if (ValriVexUtils.isPackageEnabled("com.facebook.katana")) {
											try {
												downloadVideo(dataObject.getString("MP4Url"), file);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											shareHelper.shareLink(
													"",
													"Check out this post via @Parlora " + shareLink + " ",
													dataObject.getString("MP4Url")
											);
										}
									}
								}
							} else {
								baseActivity.hideWait();
							}
						}
					} catch (Exception e) {
						baseActivity.hideWait();
						e.printStackTrace();
					}
				} else {
					baseActivity.hideWait();
				}
			}
		});
	}

	private void downloadVideo(String url, File dest) {
		// The download runs without a notification and may use metered or roaming networks; only
		// the stored id reveals its completion.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
				.setTitle("Downloading File")
				.setDescription("Downloading")
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
				.setDestinationUri(Uri.fromFile(dest))
				.setAllowedOverMetered(true)
				.setAllowedOverRoaming(true);

		DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadId = downloadManager.enqueue(request);
	}

	private void shareVideoFile(String contentType, String filePath) {
		File shareFile = new File(filePath);

		// The authority is the package name plus ".provider". FileProvider throws
		// IllegalArgumentException for a path outside its configured roots.
		Uri videoUri = FileProvider.getUriForFile(
				this,
				getApplicationContext().getPackageName() + ".provider",
				shareFile
		);

		// Passes the caption, the video's content URI, the picture path and shareUrl to the
		// helper, which performs the Facebook share.
		shareHelper.shareVideo(
				"",
				"Check out this post via @Parlora " + shareLink + " ",
				videoUri,
				sharePicturePath,
				shareUrl
		);
	}

	/**
	 * Opens the URL with ACTION_VIEW restricted to the Instagram package, carrying the caption as
	 * EXTRA_TEXT. If the app is missing, the exception is only printed.
	 */
	private void shareToInstagram(String caption, String url, String imageUrl) {
		try
		{
			Uri uri = Uri.parse(url);

			Intent storiesIntent = new Intent(Intent.ACTION_VIEW, uri);
			storiesIntent.putExtra(Intent.EXTRA_TEXT, caption);
			storiesIntent.setPackage("com.instagram.android");

			startActivity(storiesIntent);
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	private void shareFileChooser(String type, String filePath) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);

		File shareFile = new File(filePath);
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(
				this,
				getApplicationContext().getPackageName() + ".provider",
				shareFile
		) : Uri.fromFile(shareFile);

		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, "Share to"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. The per-download receivers on the application
		// context unregister themselves when their download completes.
		unregisterReceiver(downloadReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant for code 8 does not replay the video flow; Instagram is opened on shareUrl
		// instead. Errors from the permission request are ignored.
		PermissionUtils.requestPermissions(
				baseActivity,
				requestCode,
				permissions,
				grantResults
		).subscribe(
				() -> {
					switch (requestCode) {
						case 8: {
							shareToInstagram(
									"Check out this post via @Parlora " + shareLink + " ",
									shareUrl,
									sharePicturePath
							);
							break;
						}
					}
				},
				e -> {

				}
		);
	}
}
