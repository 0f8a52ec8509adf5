package com.valrivex.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Holds the app's Twitter credentials and the OAuth request token of a sign-in in progress.
 * The user's access token is kept by TwitterAPI in the default shared preferences under the
 * PREF_KEY_* keys.
 */
public class ServiceManager {
	/** The app's Twitter API credentials, which the first commit does not hold; set them here. */
	public static final String TWITTER_CONSUMER_KEY = "";
	public static final String TWITTER_CONSUMER_SECRET = "";
	public static final String TWITTER_ACCESS_TOKEN = "";
	public static final String TWITTER_ACCESS_TOKEN_SECRET = "";
	/** Twitter sends the login WebView here; TwitterAPI catches the URL and reads the verifier. */
	public static final String TWITTER_CALLBACK_URL = "valrivex-twitter://callback";
	public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	public static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	public static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	public static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLoggedIn";

	private static ServiceManager instance;
	private RequestToken requestToken;

	public static synchronized ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	public static boolean isTwitterLoggedIn(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
	}

	/**
	 * Asks Twitter for a new request token; blocks on the network, so call it off the main
	 * thread. On failure the token is null.
	 */
	public void fetchRequestToken() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
		Twitter twitter = new TwitterFactory(builder.build()).getInstance();
		try {
			requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
		} catch (TwitterException | IllegalStateException e) {
			requestToken = null;
			e.printStackTrace();
		}
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	/**
	 * Signs out of Twitter: forgets the request token and the stored access token.
	 */
	public void reset() {
		requestToken = null;
		PreferenceManager.getDefaultSharedPreferences(ApplicationBase.appContext).edit()
				.remove(PREF_KEY_OAUTH_TOKEN)
				.remove(PREF_KEY_OAUTH_SECRET)
				.remove(PREF_KEY_TWITTER_LOGIN)
				.apply();
	}
}
