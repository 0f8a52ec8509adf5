/*
 * Runs on the UI thread: it releases the controller's current player and installs a new
 * DrivePlayer for the fetched URI.
 */
package com.valrivex;

import android.net.Uri;

class ReplacePlayerTask implements Runnable {
	final TrackLoadCallback loader;
	final Uri uri;
	ReplacePlayerTask(TrackLoadCallback loader, final Uri uri) {
		this.loader = loader;
		this.uri = uri;
	}

	@Override
	public void run() {
		if (loader.controller.player != null ) {
			loader.controller.player.release();
		}
		loader.controller.player = new DrivePlayer(this, loader.controller.activity, uri);
	}
}
