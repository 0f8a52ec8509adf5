// Stand-in for ExoPlayer 2's Timeline: only a type in Player.EventListener; the MediaPlayer-backed
// stand-in plays one stream and reports no timeline.
package com.google.android.exoplayer2;

public final class Timeline {
    private Timeline() {}
}
