// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: keeps the user agent that SimpleExoPlayer
// sends as the User-Agent header of the stream's request.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    public final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }
}
