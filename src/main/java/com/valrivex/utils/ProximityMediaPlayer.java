/*
 * Plays one media URI with ExoPlayer and exposes it through MediaController's control interface.
 * The constructor prepares the source and starts playback at once. When the player reports state
 * 3, the proximity sensor listener is registered and, if z is true, audio focus for the music
 * stream is requested. While playing, a near proximity reading routes the audio to the voice-call
 * stream and a far reading routes it back to music; focus gain and loss start and pause the
 * player. Subclasses receive every state change through onPlaybackStateChanged, and stopPlayback
 * or release unregisters the sensor and gives up focus.
 */
package com.valrivex.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.MediaController;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

public abstract class ProximityMediaPlayer implements MediaController.MediaPlayerControl, Player.EventListener, SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener ;
    /**
     * Public, so subclasses and callers can drive the player directly beyond the MediaController
     * methods.
     */
    public final SimpleExoPlayer player;

    public ProximityMediaPlayer(Context context, Uri uri) {
        com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
        // Track selection adapts to the bandwidth measured by the meter, and the data source sends
        // a user agent built from "HMO".
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        final com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);
        player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, Util.getUserAgent(context, "HMO"));
        com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
        com.google.android.exoplayer2.source.ExtractorMediaSource mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);
        // Playback begins as soon as the source is ready, without any call to start().
        player.setPlayWhenReady(true);
        player.addListener(this);


        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        //Define the behavior when the player receives an event regarding Audio Focus
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                // Focus gain resumes playback, full or transient loss pauses it, and a request to
                // duck leaves playback running.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        start();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        break;
                }
            }
        };

    }

    // implementation for mediacontroller
    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public int getDuration() {
        // When the player's duration equals this value, 0 is returned; otherwise the millisecond
        // duration is narrowed to int.
        return player.getDuration() == -9223372036854775807L ? 0
                : (int) player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        // The position is gated on the same duration check, so it reads 0 until a duration is
        // known.
        return player.getDuration() == -9223372036854775807L ? 0
                : (int) player.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        // Clamps the target into [0, duration]: seekTo(-500) goes to 0, and seekTo(90000) on a
        // 60000 ms track goes to 60000; with no known duration it seeks to 0.
        long seekPos = player.getDuration() == -9223372036854775807L ? 0
                : Math.min(Math.max(0, i), getDuration());

        player.seekTo(seekPos);
    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it is also true while buffering.
        return player.getPlayWhenReady();
    }

    @Override
    public int getBufferPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // The session id cannot be queried through this class; callers get an exception.
        throw new UnsupportedOperationException();
    }
    // end implementation for mediacontroller

    @Override
    public void onPlayerStateChanged(boolean z, int i) {
        // 3: player ready, 4: playback ended
        if (i == 3) {
            // The sensor listener is added here on state 3 and removed on state 4, on onPlayerError,
            // in stopPlayback and in release.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Focus is requested and the stream set to music only when z is true; a ready state
            // with z false only registers the sensor.
            if(z) {
                // Starting on the music stream undoes any earlier voice-call routing when the
                // player becomes ready again.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioManager
                        .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } else if (i == 4) {
            sensorManager.unregisterListener(this);
        }

        // The subclass hook runs after the sensor and focus handling, for every state including
        // those not handled above.
        onPlaybackStateChanged(z, i);


    }

    public abstract void onPlaybackStateChanged(boolean z, int i);

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }


    @Override
    public void onPositionDiscontinuity(int i) {

    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException e) {
        // On error only the sensor is released; audio focus stays held until stopPlayback or
        // release.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Unregisters the sensor, abandons focus and releases the player, after which this instance
     * cannot play again.
     */
    public void release() {
        sensorManager.unregisterListener(this);
        audioManager.abandonAudioFocus(audioFocusListener);
        player.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }

        // Routing changes only while isPlaying is true, so readings taken while paused leave the
        // stream as it is.
        if (player != null && isPlaying()) {
            // A reading below 5 that is not the sensor's maximum range counts as near. With a
            // maximum of 8, a reading of 0 selects voice call and 8 selects music; with a maximum
            // of 3, a reading of 3 selects music even though it is under 5.
            int streamTarget = event.values[0] < 5 && event.values[0] != proximitySensor.getMaximumRange()
                    ? AudioManager.STREAM_VOICE_CALL
                    : AudioManager.STREAM_MUSIC;

            // A near reading switches only without a wired headset; with one, the current stream
            // is kept. Each branch acts only when player.getAudioStreamType() differs from the target, so repeated
            // readings make no repeated calls.
            if (streamTarget == AudioManager.STREAM_VOICE_CALL &&
                    player.getAudioStreamType() != streamTarget &&
                    !audioManager.isWiredHeadsetOn()) {
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else if (streamTarget == AudioManager.STREAM_MUSIC &&
                    player.getAudioStreamType() != streamTarget) {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
    }

    public void stopPlayback(){
        sensorManager.unregisterListener(this);
        audioManager.abandonAudioFocus(audioFocusListener);
        // Stop, unlike release, keeps the player object, while the sensor and focus are given up
        // as in release.
        player.stop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
