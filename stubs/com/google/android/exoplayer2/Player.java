// Stand-in for ExoPlayer 2's Player (com.google.android.exoplayer2.Player), which no registry here
// serves: the members the app and ui.PlayerControlView call. SimpleExoPlayer implements it.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    void addListener(EventListener listener);
    void removeListener(EventListener listener);
    boolean getPlayWhenReady();
    int getPlaybackState();
    long getDuration();
    long getCurrentPosition();
    int getBufferedPercentage();

    /** Playback events; the stand-in reports state changes, errors and processed seeks. */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
        default void onLoadingChanged(boolean isLoading) {}
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        default void onRepeatModeChanged(int repeatMode) {}
        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        default void onPlayerError(ExoPlaybackException error) {}
        default void onPositionDiscontinuity(int reason) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        default void onSeekProcessed() {}
    }
}
