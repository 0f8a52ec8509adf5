/*
 * Registers itself with the SDK's LoginManager through its own CallbackManager, so a login result
 * reaches onSuccess only after the host forwards onActivityResult to handleActivityResult.
 * onSuccess saves the id and token, then requests the profile asynchronously, adds a picture URL
 * and passes the profile to the host attached when the request completes. The share methods build
 * SDK content and show the dialog on the host's activity.
 */
package com.valrivex.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.valrivex.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook login and sharing over the Facebook SDK. A login stores the user's Facebook id and
 * token (AppHelper's Facebook id and token, sent as FBID and FBToken), loads the profile and
 * hands it to the attached host.
 */
public class FacebookHelper implements FacebookCallback<LoginResult> {
	/**
	 * Not final: attach swaps it, and the Graph callback reads it only on completion, so a host
	 * attached meanwhile gets the profile.
	 */
	private FacebookHost host;
	private final CallbackManager callbackManager = CallbackManager.Factory.create();

	public FacebookHelper(FacebookHost host) {
		this.host = host;
		LoginManager.getInstance().registerCallback(callbackManager, this);
	}

	/** Makes host the receiver of the next login's profile and the activity of shares. */
	public void attach(FacebookHost host) {
		this.host = host;
	}

	public boolean isLoggedIn() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// A stored but expired token counts as logged out.
		return token != null && !token.isExpired();
	}

	/**
	 * Starts the Facebook login; the result comes back through the host's onActivityResult to
	 * handleActivityResult.
	 */
	public void login() {
		// A Fragment host starts the login from the fragment so the result comes back to the
		// fragment's onActivityResult.
		if (host instanceof Fragment) {
			LoginManager.getInstance().logInWithReadPermissions((Fragment) host, Arrays.asList("public_profile", "email"));
		} else {
			LoginManager.getInstance().logInWithReadPermissions(host.getBaseActivity(), Arrays.asList("public_profile", "email"));
		}
	}

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(LoginResult result) {
		final AccessToken token = result.getAccessToken();
		// Saved before the profile request, so they are kept even if that request fails.
		AppHelper.setFacebookId(token.getUserId(), ApplicationBase.appContext);
		AppHelper.setFacebookToken(token.getToken(), ApplicationBase.appContext);
		GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject me, GraphResponse response) {
				// me is null when the request fails; the profile then holds only "pic", and
				// response carries the error.
				JSONObject profile = me != null ? me : new JSONObject();
				try {
					profile.put("pic", "https://graph.facebook.com/" + token.getUserId() + "/picture?type=large");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				host.onProfileLoaded(profile, response);
			}
		});
		Bundle parameters = new Bundle();
		// Restricts the profile to these keys, the ones FacebookHost documents.
		parameters.putString("fields", "id,name,email,birthday,gender");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * A cancelled login calls no host method and leaves the stored id and token unchanged.
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onError(FacebookException error) {
		error.printStackTrace();
	}

	/** Opens the share dialog on the host's activity, from any thread. */
	private void share(final ShareContent content) {
		final Activity activity = host.getBaseActivity();
		// Runs at once when already on the main thread, otherwise posts to it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareDialog.show(activity, content);
			}
		});
	}

	public void shareLink(String title, String text, String url) {
		share(new ShareLinkContent.Builder()
				.setContentTitle(title)
				.setQuote(text)
				.setContentUrl(Uri.parse(url))
				.build());
	}

	/**
	 * videoUri is read as a local file; imageUrl becomes the preview picture.
	 */
	public void shareVideo(String title, String text, Uri videoUri, String imageUrl, String shareUrl) {
		share(new ShareVideoContent.Builder()
				.setContentTitle(title)
				.setContentDescription(text)
				.setVideo(new ShareVideo.Builder().setLocalUrl(videoUri).build())
				.setPreviewPhoto(new SharePhoto.Builder().setImageUrl(Uri.parse(imageUrl)).build())
				.setContentUrl(Uri.parse(shareUrl))
				.build());
	}

	/**
	 * Same link content as shareLink, but name is the title, caption the description and
	 * picturePath the image.
	 */
	public void postToFeed(String caption, String name, String link, String picturePath) {
		share(new ShareLinkContent.Builder()
				.setContentTitle(name)
				.setContentDescription(caption)
				.setImageUrl(Uri.parse(picturePath))
				.setContentUrl(Uri.parse(link))
				.build());
	}
}
