// Stand-in for ExoPlayer 2's TrackGroupArray: only a type in Player.EventListener; MediaPlayer
// plays the stream's one audio track and no tracks are reported.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    private TrackGroupArray() {}
}
