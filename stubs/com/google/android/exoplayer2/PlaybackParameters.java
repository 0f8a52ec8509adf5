// Stand-in for ExoPlayer 2's PlaybackParameters: only a type in Player.EventListener; the stand-in
// plays at normal speed and reports no change.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    private PlaybackParameters() {}
}
