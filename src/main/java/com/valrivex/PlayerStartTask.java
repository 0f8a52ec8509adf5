/*
 * Runs on the UI thread. It installs a PlaybackStateListener for the fetched URL as
 * feedTab.audioPlayer, then makes the item current.
 */
package com.valrivex;

import android.net.Uri;

class PlayerStartTask implements Runnable {
	final PlayUrlCallback callback;
	final Uri uri;

	PlayerStartTask(PlayUrlCallback callback, Uri uri) {
		this.callback = callback;
		this.uri = uri;
	}

	@Override
	public void run() {
        callback.feedTab.audioPlayer = new PlaybackStateListener(this, FeedTab.hostActivity, uri);
        callback.feedTab.setCurrentItem(callback.item, callback.position);
	}
}
