/*
 * Runs a Twitter OAuth login through twitter4j, then uses the saved user token to post statuses
 * and send direct messages. A host builds one object with the ActivityHost constructor, which
 * stores it in the static instance. startAuthorization fetches a request token in the background
 * and launches this same class as an activity that shows the authentication URL in a WebView. When
 * the WebView reaches the callback URL, AuthCallbackTask trades the verifier for an access token,
 * saves it in default shared preferences and fills profile. shareStatus and sendInvitation read
 * that saved token back from preferences.
 */
package com.valrivex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.api.CrashReporter;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAPI extends BaseActivity {

	/**
	 * Links the host-created object to the activity copy that Android creates, so the activity
	 * copy reaches the host's activity and profile through it; it must be set before any callback
	 * runs.
	 */
	public static TwitterAPI instance;
	Activity activity;
	RequestToken requestToken;
	public ActivityHost listener;
	public JSONObject profile;
	private WebView webView;
	private String profilePicUrl;
	boolean loginPending;

	public TwitterAPI(ActivityHost listener)
	{
		activity = listener.getBaseActivity();
		this.listener = listener;
		profile = new JSONObject();
		instance = this;
	}
	
	/**
	 * Android uses this constructor when it launches the class as an activity, so activity,
	 * listener and profile stay null here; the callback path therefore reads them through
	 * instance.
	 */
	public TwitterAPI()
	{}

	/**
	 * Builds a client from the app-wide keys, then replaces its access token with the user's token
	 * from preferences, which is empty strings when none is saved. The network call runs on the
	 * calling thread, and toasts are posted with runOnUiThread so the method can run off the UI
	 * thread; they appear only when context is an Activity.
	 */
	public static void shareStatus(final Context context, String subject) {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(ServiceManager.TWITTER_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(ServiceManager.TWITTER_CONSUMER_SECRET);
		builder.setOAuthAccessToken(ServiceManager.TWITTER_ACCESS_TOKEN);
		builder.setOAuthAccessTokenSecret(ServiceManager.TWITTER_ACCESS_TOKEN_SECRET);
		builder.setIncludeEmailEnabled(true);
		Configuration twitterConf = builder.build();
		Twitter twitter = new TwitterFactory(twitterConf).getInstance();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tokenKey = prefs.getString(ServiceManager.PREF_KEY_OAUTH_TOKEN, "");
		String secretKey = prefs.getString(ServiceManager.PREF_KEY_OAUTH_SECRET, "");
		AccessToken token = new AccessToken(tokenKey, secretKey);
		twitter.setOAuthAccessToken(token);

		try {
			if (ServiceManager.isTwitterLoggedIn(prefs))
			{
				twitter.updateStatus(subject);
				if (context instanceof Activity) 
				{
					final Activity hostActivity = (Activity)context;
					hostActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(hostActivity, "Shared on Twitter", Toast.LENGTH_SHORT).show();							
						}
						
					});
				}
			}
			else
			{
				// This needs instance to have been set by the ActivityHost constructor; the
				// subject is not posted after the login finishes.
				instance.startAuthorization();
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			if (context instanceof Activity)
			{
				final Activity hostActivity = (Activity)context;
				hostActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(hostActivity, "Could not share on Twitter", Toast.LENGTH_SHORT).show();
					}

				});
			}
		}
	}

	/**
	 * Sends the TwitterInvitationBody config setting as a direct message; a TwitterException is
	 * only printed, so the caller never learns of a failure.
	 */
	public static void sendInvitation(String userId, Context context)
	{
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(ServiceManager.TWITTER_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(ServiceManager.TWITTER_CONSUMER_SECRET);
		builder.setOAuthAccessToken(ServiceManager.TWITTER_ACCESS_TOKEN);
		builder.setOAuthAccessTokenSecret(ServiceManager.TWITTER_ACCESS_TOKEN_SECRET);
		builder.setIncludeEmailEnabled(true);
		Configuration twitterConf = builder.build();
		Twitter twitter = new TwitterFactory(twitterConf).getInstance();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tokenKey = prefs.getString(ServiceManager.PREF_KEY_OAUTH_TOKEN, "");
		String secretKey = prefs.getString(ServiceManager.PREF_KEY_OAUTH_SECRET, "");
		AccessToken token = new AccessToken(tokenKey, secretKey);
		twitter.setOAuthAccessToken(token);

		try {
			twitter.sendDirectMessage(userId, AppHelper.loadConfig(context).getSetting("TwitterInvitationBody"));
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}
	
	public String getProfilePicUrl() {
		// Reads through instance rather than this, so the activity copy and the host copy both see
		// the URL that completeAuthorization stored.
		return instance.profilePicUrl;
	}

	
	/**
	 * Makes network calls, so it runs from AuthCallbackTask.doInBackground; it returns false when
	 * the callback URL has no verifier or any step throws.
	 */
	public boolean completeAuthorization(String callbackUrl) {
		Uri uri = Uri.parse(callbackUrl);
		String oauthVerifier = uri.getQueryParameter(ServiceManager.URL_TWITTER_OAUTH_VERIFIER);

		AccessToken accessToken = null;
		if (oauthVerifier != null) {
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(ServiceManager.TWITTER_CONSUMER_KEY);
				builder.setOAuthConsumerSecret(ServiceManager.TWITTER_CONSUMER_SECRET);
				builder.setOAuthAccessToken(ServiceManager.TWITTER_ACCESS_TOKEN);
				builder.setOAuthAccessTokenSecret(ServiceManager.TWITTER_ACCESS_TOKEN_SECRET);
				builder.setIncludeEmailEnabled(true);
				Configuration twitterConf = builder.build();
				Twitter twitter = new TwitterFactory(twitterConf).getInstance();
				// The request token must be the one whose authentication URL was opened, held by
				// ServiceManager since RequestTokenTask fetched it.
				accessToken = twitter.getOAuthAccessToken(ServiceManager.getInstance().getRequestToken(), oauthVerifier);

				// The token and login flag are committed before verifyCredentials, so if that
				// later call throws, preferences still mark the user as logged in while the method
				// returns false.
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(instance.activity.getApplicationContext()).edit();
				e.putString(ServiceManager.PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
				e.putString(ServiceManager.PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
				e.putBoolean(ServiceManager.PREF_KEY_TWITTER_LOGIN, true);
				e.commit();

				AppHelper.setTwitterToken(accessToken.getToken(), instance.activity);

				User user = twitter.verifyCredentials();
				String screenName = user.getScreenName();
				instance.profile.put("email", user.getEmail());
				instance.profile.put("username", user.getScreenName());
				instance.profile.put("name", user.getName());
				instance.profile.put("pic", user.getOriginalProfileImageURL());
				// onPostExecute reads this screen name back through getTwitterScreenName for its toast.
				AppHelper.setTwitterScreenName(screenName, instance.activity);
				instance.profilePicUrl = user.getOriginalProfileImageURL();
				AppHelper.setTwitterId(String.valueOf(user.getId()), instance.activity);
				return true;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public void startAuthorization() {
		instance = this;
		// Registers this object as instance before the background fetch, so the activity started
		// in onPostExecute finds it.
		new RequestTokenTask().execute();
	}

	class RequestTokenTask extends AsyncTask<String, String, RequestToken>
	{

		@Override
		protected RequestToken doInBackground(String... params) {
			ServiceManager.getInstance().fetchRequestToken();
			return ServiceManager.getInstance().getRequestToken();
		}
		
		@Override           
		protected void onPostExecute(RequestToken result) {
			try
			{
				// The Intent is built from the host's activity, and the URL extra it carries is
				// read back in onCreate; any exception here, such as a null result, goes to
				// CrashReporter instead of crashing.
				requestToken = result;               
				Intent callIntent = new Intent(activity, TwitterAPI.class);
				callIntent.putExtra("URL", requestToken.getAuthenticationURL());					
				activity.startActivity(callIntent);  
			}
			catch (Exception e)
			{
				CrashReporter.logException(e);
			}
		}           

	}

	@Override
	public int getLayoutXML() {
		return R.layout.twitter_api;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("URL");
		this.webView = (WebView)findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// The OAuth callback URL carries the verifier; finish the login instead of loading it
				if (url != null && url.startsWith(ServiceManager.TWITTER_CALLBACK_URL))
				{
					new AuthCallbackTask().execute(url);
				}
				else
				{
					webView.loadUrl(url);
				}
				// Returning true for every URL keeps this client in control: the callback URL goes
				// to AuthCallbackTask, and every other URL is loaded explicitly into the same
				// WebView.
				return true;
			}
		});
		webView.loadUrl(url);
		webView.setVisibility(View.VISIBLE);
		hideWait();
	}
	
	class AuthCallbackTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the token exchange starts in the background.
			webView.clearHistory();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return completeAuthorization(params[0]);
		}
		
		@Override           
		protected void onPostExecute(Boolean result) {
			// On success, the host listener shows the screen name that completeAuthorization
			// saved; finish then closes the WebView activity whether the login succeeded or
			// failed.
			if (result.booleanValue())
			{
				new Thread(new Runnable() {

					@Override
					public void run() {
						TwitterAPI.instance.listener.showToast(AppHelper.getTwitterScreenName(instance.activity));
						loginPending = false;						
					}
					
				}).start();
			}
			finish();
		}           
	}

}
