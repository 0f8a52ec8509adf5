/*
 * Receives the play-URL response for one feed row. Unless feedTab.resumePending was set after the
 * request, it starts the player on the UI thread through PlayerStartTask. A bad response stops the
 * tab's current item.
 */
package com.valrivex;

import android.net.Uri;

import com.valrivex.FeedAdapter.FeedItem;
import com.valrivex.api.ServerApi;

import org.json.JSONObject;

class PlayUrlCallback implements ServerApi.ResultCallback {
	
	final FeedTab feedTab;
	final FeedItem item;
	final int position;

	PlayUrlCallback(FeedTab feedTab, FeedItem item, int position) {
        this.feedTab = feedTab;
		this.item = item;
		this.position = position;
	}

	@Override
	public void onResult(String result) {
		try {
			Uri uri = Uri.parse(new JSONObject(result).optString(FeedTab.spkUrlToPlayKey));
            if(!feedTab.resumePending) {
				FeedTab.hostActivity.runOnUiThread(new PlayerStartTask(this, uri));
            }
		} catch (Exception e) {
			e.printStackTrace();
			feedTab.stopItem(feedTab.currentItem, position);
		}
	}

}
