/*
 * Reloads the controller's current post's audio after a failed fetch.
 */
package com.valrivex;

class RetryLoadTask implements Runnable {
	final TrackLoadCallback loader;
	RetryLoadTask(TrackLoadCallback loader) {
		this.loader = loader;
	}
	@Override
	public void run() {
		loader.controller.loadCurrentAudio();
	}
}
