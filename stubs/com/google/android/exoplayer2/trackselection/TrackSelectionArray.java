// Stand-in for ExoPlayer 2's TrackSelectionArray: only a type in Player.EventListener; no track
// selections are reported.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private TrackSelectionArray() {}
}
