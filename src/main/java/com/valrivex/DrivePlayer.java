/*
 * A media player that passes its state changes back to the drive controller through the
 * ReplacePlayerTask that created it. When ready it starts the countdown, shows the paused state,
 * or releases itself after a stop; when ended it advances if still playing.
 */
package com.valrivex;

import android.content.Context;
import android.net.Uri;

import com.valrivex.utils.ProximityMediaPlayer;

class DrivePlayer extends ProximityMediaPlayer {
	final ReplacePlayerTask task;
	DrivePlayer(ReplacePlayerTask task, Context context, Uri sourceUri) {
		super(context, sourceUri);
		this.task = task;
	}
	
	@Override
	public void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {
		DriveModeController controller = task.loader.controller;
		// Callbacks from a player that has since been replaced are ignored.
		if (equals(controller.player)) {
			// 3: ready
			if (playbackState == 3) {
				if (!controller.stopped) {
					if (playWhenReady) {
						controller.setPlayBackground(R.drawable.drive_pause_btn_selector);
						task.loader.controller.startCountdown(task.loader.item.durationMs);
					} else {
						controller.showReadyState();
					}
				} else {
					if (controller.player != null) {
						controller.player.release();
					}
				}
			// 4: ended
			} else  if (playbackState == 4) {
				if (task.loader.controller.playing) {
					task.loader.controller.playNext();
				}
			}
		}
	}
}
