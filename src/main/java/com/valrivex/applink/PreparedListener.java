/*
 * Reacts when the service's MediaPlayer finishes preparing and branches on the service's play
 * mode. In feed mode with feed playback enabled, it matches the like button's highlight to the
 * item, shows artwork, starts a MusicStartTask thread to update the feed screen, and then starts
 * playback. In play-after-record mode, it stores the clip length in whole seconds, refreshes the
 * display and starts playback.
 */
package com.valrivex.applink;

import android.media.MediaPlayer;
import android.util.Log;

import com.valrivex.FeedAdapter;
import com.velrario.managers.screen.SoftButtonObject;

import java.util.Vector;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final AppLinkService service;
    final FeedAdapter.FeedItem item;

    PreparedListener(AppLinkService service, FeedAdapter.FeedItem item)
    {
        this.service = service;
        this.item = item;
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        Log.d("setOnPreparedListener", "called");

        if ((this.service.playMode == AppLinkService.PlayMode.feed) && this.service.feedPlaybackEnabled)
        {

            // Stays empty when the service has no manager, and MusicStartTask still receives it.
            final Vector pending = new Vector();
            if ((this.item != null) && (this.service.manager != null))
            {
                this.service.softButtons = this.service.manager.getScreenManager().getSoftButtonObjects();
                // Only the first button whose name matches "sbLike", ignoring case, is updated;
                // the loop stops there.
                for (int i = 0; i < this.service.softButtons.size(); i++)
                {
                    if (((SoftButtonObject)this.service.softButtons.get(i)).getName().equalsIgnoreCase("sbLike"))
                    {
                        ((SoftButtonObject)this.service.softButtons.get(i)).getCurrentStateSoftButton().setIsHighlighted(this.item.liked);
                        break;
                    }
                }
                // If an add throws, the trace is printed and the vector keeps whatever was already
                // added.
                try
                {
                    pending.add(this.service.pendingA);
                    pending.add(this.service.pendingB);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            this.service.showArtwork(this.item.customersId, this.item.avatarUrl, "playingHMOAppMusic");
            // The screen update runs on a separate thread, so it may finish before or after
            // playback starts.
            new Thread(new MusicStartTask(this, pending)).start();

            this.service.mediaPlayer.start();
            Log.d("mediaplayer", this.service.mediaPlayer.isPlaying()+"");
        }
        if (this.service.playMode == AppLinkService.PlayMode.play_after_record)
        {

            // Integer division truncates, so a duration of 2500 ms is stored as "2".
            this.service.durationSeconds = String.valueOf(this.service.mediaPlayer.getDuration() / 1000);
            this.service.updatePlaybackDisplay();
            this.service.mediaPlayer.start();
        }
    }
}
