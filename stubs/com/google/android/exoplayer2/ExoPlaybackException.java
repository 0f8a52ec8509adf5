// Stand-in for ExoPlayer 2's ExoPlaybackException: the error SimpleExoPlayer hands to
// Player.EventListener.onPlayerError when android.media.MediaPlayer fails.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
