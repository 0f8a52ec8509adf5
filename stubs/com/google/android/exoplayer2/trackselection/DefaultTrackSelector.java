// Stand-in for ExoPlayer 2's DefaultTrackSelector: android.media.MediaPlayer selects the track
// itself; this only carries the app's player set-up.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {}
}
