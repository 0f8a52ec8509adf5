// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: android.media.MediaPlayer reads the
// container itself; this only carries the app's player set-up.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
