// Stand-in for ExoPlayer 2's SimpleExoPlayer, which no registry here serves: plays the source's Uri
// through android.media.MediaPlayer and reports its states (idle, buffering, ready, ended), errors
// and finished seeks to the listeners as ExoPlayer would. The stream type set by
// setAudioStreamType takes effect at the next prepare (MediaPlayer fixes it when preparing).
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private final Context context;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer media;
    private int state = STATE_IDLE, streamType = AudioManager.STREAM_MUSIC, buffered;
    private boolean playWhenReady;
    private long startPosition;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void prepare(ExtractorMediaSource source) {
        releaseMedia();
        media = new MediaPlayer();
        media.setOnPreparedListener(this);
        media.setOnCompletionListener(this);
        media.setOnErrorListener(this);
        media.setOnSeekCompleteListener(this);
        media.setOnBufferingUpdateListener(this);
        media.setAudioStreamType(streamType);
        buffered = String.valueOf(source.uri.getScheme()).startsWith("http") ? 0 : 100;
        try {
            media.setDataSource(context, source.uri, Collections.singletonMap("User-Agent", source.dataSourceFactory.userAgent));
            setState(STATE_BUFFERING);
            media.prepareAsync();
        } catch (Exception e) {
            fail(e.toString(), e);
        }
    }

    @Override public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) mp.seekTo((int) startPosition);
        if (playWhenReady) mp.start();
        setState(STATE_READY);
    }

    @Override public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra, null);
        return true;
    }

    @Override public void onSeekComplete(MediaPlayer mp) {
        // A seek out of the ended state plays on, as ExoPlayer does.
        if (state == STATE_ENDED) {
            if (playWhenReady) mp.start();
            setState(STATE_READY);
        }
        for (EventListener l : listeners) l.onSeekProcessed();
    }

    @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {
        buffered = percent;
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        playWhenReady = play;
        if (state == STATE_READY) {
            if (play) media.start(); else media.pause();
        }
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    @Override public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override public int getPlaybackState() {
        return state;
    }

    /**
     * A seek here reports only onSeekProcessed, once MediaPlayer finishes it; ExoPlayer also calls
     * onPositionDiscontinuity with a seek reason.
     */
    public void seekTo(long positionMs) {
        if (prepared()) media.seekTo((int) positionMs); else startPosition = positionMs;
    }

    @Override public long getDuration() {
        int d = prepared() ? media.getDuration() : -1;
        return d < 0 ? TIME_UNSET : d;
    }

    @Override public long getCurrentPosition() {
        return prepared() ? media.getCurrentPosition() : startPosition;
    }

    @Override public int getBufferedPercentage() {
        return prepared() ? buffered : 0;
    }

    public void setAudioStreamType(int type) {
        streamType = type;
    }

    public int getAudioStreamType() {
        return streamType;
    }

    @Override public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void stop() {
        releaseMedia();
        setState(STATE_IDLE);
    }

    public void release() {
        releaseMedia();
        listeners.clear();
        state = STATE_IDLE;
    }

    private boolean prepared() {
        return state == STATE_READY || state == STATE_ENDED;
    }

    private void releaseMedia() {
        if (media != null) media.release();
        media = null;
        startPosition = 0;
    }

    private void fail(String message, Throwable cause) {
        releaseMedia();
        ExoPlaybackException error = new ExoPlaybackException(message, cause);
        for (EventListener l : listeners) l.onPlayerError(error);
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        if (newState == state) return;
        state = newState;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }
}
