// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: nothing adapts to bandwidth in the
// MediaPlayer-backed stand-in; this only carries the app's player set-up.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
