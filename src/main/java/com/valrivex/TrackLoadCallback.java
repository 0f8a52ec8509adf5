package com.valrivex;

import android.net.Uri;
import android.os.Handler;

import com.valrivex.FeedAdapter.FeedItem;
import com.valrivex.api.ServerApi;

import org.json.JSONObject;

/**
 * Turns the load response into a player on the UI thread; any parse failure retries after one
 * second.
 */
class TrackLoadCallback implements ServerApi.ResultCallback {
	final DriveModeController controller;
	final FeedItem item; 
	TrackLoadCallback(DriveModeController controller, FeedItem item) {
		this.controller = controller;
		this.item = item;
	}
	@Override
	public void onResult(String response) {
		try {
			JSONObject json = new JSONObject(response);
			Uri uri = Uri.parse(json.optString(FeedTab.spkUrlToPlayKey));
			controller.activity.runOnUiThread(new ReplacePlayerTask(this, uri));
		} catch (Exception ex) {
			ex.printStackTrace();
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one.
			new Handler().postDelayed(new RetryLoadTask(this), 1000);
		}
	}
}
