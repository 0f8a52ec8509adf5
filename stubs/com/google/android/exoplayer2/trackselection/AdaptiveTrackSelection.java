// Stand-in for ExoPlayer 2's AdaptiveTrackSelection(.Factory): there is one audio stream to play,
// so there is nothing to adapt; it only carries the app's player set-up.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {}

    public static final class Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {}
    }
}
