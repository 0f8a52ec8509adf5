/*
 * Player subclass that copies playback state onto the row that started it, but only while it is
 * still feedTab.audioPlayer. On ready (3), the item shows the pause icon in the play state when
 * playing, and the play icon in the pause state otherwise. On ended (4), it pauses, rewinds to 0
 * and marks the item paused, so the next tap resumes from the start.
 */
package com.valrivex;

import android.content.Context;
import android.net.Uri;

import com.valrivex.FeedAdapter.PlayState;
import com.valrivex.utils.ProximityMediaPlayer;

class PlaybackStateListener extends ProximityMediaPlayer {
	final PlayerStartTask task;

	PlaybackStateListener(PlayerStartTask task, Context context, Uri uri) {
		super(context, uri);
		this.task = task;
	}

	@Override
	public void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {
        if (this.equals(task.callback.feedTab.audioPlayer)) {
			switch (playbackState) {
			case 3: // ready
				task.callback.item.setPlayIconRes(playWhenReady ? R.drawable.pause_btn : R.drawable.play_btn);
				task.callback.item.setPlayState(playWhenReady ? PlayState.play : PlayState.pause);
                task.callback.feedTab.feedAdapter.notifyItemChanged(task.callback.position, 1);
				break;
			case 4: // ended
				task.callback.item.setPlayIconRes(R.drawable.play_btn);
				task.callback.item.setPlayState(PlayState.pause);
                task.callback.feedTab.audioPlayer.pause();
                task.callback.feedTab.audioPlayer.seekTo(0);
                task.callback.feedTab.feedAdapter.notifyItemChanged(task.callback.position, 1);
                task.callback.feedTab.feedAdapter.notifyItemChanged(task.callback.position, 3);
				break;
			default:
			}
		}
	}
}
