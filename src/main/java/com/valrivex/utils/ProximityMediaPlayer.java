package com.valrivex.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.MediaController;

import d.c.a.b.f0;
import d.c.a.b.g0;
import d.c.a.b.p0.a_2;
import d.c.a.b.r0.x;
import d.c.a.b.w;
import d.c.a.b.y;

/**
 * Plays one Uri and, while it is playing, uses the proximity sensor to move output between the
 * music stream and the voice-call stream.
 */
public abstract class ProximityMediaPlayer implements MediaController.MediaPlayerControl, y.b_2, SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener ;
    public final f0 player;

    public ProximityMediaPlayer(Context context, Uri uri) {
        d.c.a.b.q0.k_2 bandwidthMeter = new d.c.a.b.q0.k_2();
        a_2.a_3 videoTrackSelectionFactory = new a_2.a_3(bandwidthMeter);
        final d.c.a.b.p0.c_2 trackSelector = new d.c.a.b.p0.c_2(videoTrackSelectionFactory);
        player = d.c.a.b.j_2.a(context, trackSelector);
        d.c.a.b.q0.m dataSourceFactory = new d.c.a.b.q0.m(context, x.a(context, "HMO"));
        d.c.a.b.k0.c_2 extractorsFactory = new d.c.a.b.k0.c_2();
        d.c.a.b.n0.d_2 mediaSource = new d.c.a.b.n0.d_2(uri, dataSourceFactory, extractorsFactory, null, null);
        player.a(mediaSource);
        player.b(true);
        player.a(this);


        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        //Define the behavior when the player receives an event regarding Audio Focus
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        start();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        pause();
                        break;
                    // Ducking is ignored, so playback continues unchanged.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        break;
                }
            }
        };

    }

    // implementation for mediacontroller
    @Override
    public void start() {
        player.b(true);
    }

    @Override
    public void pause() {
        player.b(false);
    }

    @Override
    public int getDuration() {
        return player.getDuration() == -9223372036854775807L ? 0
                : (int) player.getDuration();
    }

    /**
     * Position reads 0 whenever the duration equals -9223372036854775807L, even if a position is
     * available.
     */
    @Override
    public int getCurrentPosition() {
        return player.getDuration() == -9223372036854775807L ? 0
                : (int) player.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        // Clamps the target into [0, getDuration()]. With a duration of 60000, seekTo(-5) seeks to
        // 0 and seekTo(90000) seeks to 60000. With the sentinel duration, every seek goes to 0.
        long seekPos = player.getDuration() == -9223372036854775807L ? 0
                : Math.min(Math.max(0, i), getDuration());

        player.a(seekPos);
    }

    @Override
    public boolean isPlaying() {
        return player.d();
    }

    @Override
    public int getBufferPercentage() {
        return player.e();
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

    /**
     * This always throws, so callers must not ask for an audio session id.
     */
    @Override
    public int getAudioSessionId() {
        throw new UnsupportedOperationException();
    }
    // end implementation for mediacontroller

    @Override
    public void a(boolean z, int i) {
        // 3: player ready, 4: playback ended
        if (i == 3) {
            // The sensor listener is added here on state 3 and removed on state 4, on a(h_2) and
            // in stopPlayback.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Focus is requested only when z is true.
            if(z) {
                player.b(AudioManager.STREAM_MUSIC);
                audioManager
                        .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } else if (i == 4) {
            sensorManager.unregisterListener(this);
        }

        // Subclasses hear of every state, not only 3 and 4, and only after the sensor and focus
        // handling above.
        onPlaybackStateChanged(z, i);


    }

    public abstract void onPlaybackStateChanged(boolean z, int i);

    @Override
    public void a(w playbackParameters) {

    }


    @Override
    public void a(int i) {

    }

    @Override
    public void a(d.c.a.b.h_2 e) {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void a(boolean isLoading) {

    }

    @Override
    public void a(g0 timeline, Object manifest, int reason) {

    }

    @Override
    public void a(d.c.a.b.n0.n trackGroups, d.c.a.b.p0.g_2 trackSelections) {

    }

    @Override
    public void b(int repeatMode) {

    }

    @Override
    public void b(boolean shuffleModeEnabled) {

    }

    @Override
    public void a() {

    }

    public void release() {
        player.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }

        // Readings while not playing are ignored, so the stream stays as it was when playback
        // stopped.
        if (player != null && isPlaying()) {
            // Near means under 5 and not the sensor's maximum range. Sensors that only know near
            // and far usually report maximum range for far, so that value never counts as near.
            int streamTarget = event.values[0] < 5 && event.values[0] != proximitySensor.getMaximumRange()
                    ? AudioManager.STREAM_VOICE_CALL
                    : AudioManager.STREAM_MUSIC;

            // A near reading switches only without a wired headset; with one, the current stream
            // is kept. Each branch acts only when player.a() differs from the target, so repeated
            // readings make no repeated calls.
            if (streamTarget == AudioManager.STREAM_VOICE_CALL &&
                    player.a() != streamTarget &&
                    !audioManager.isWiredHeadsetOn()) {
                player.b(AudioManager.STREAM_VOICE_CALL);
            } else if (streamTarget == AudioManager.STREAM_MUSIC &&
                    player.a() != streamTarget) {
                player.b(AudioManager.STREAM_MUSIC);
            }
        }
    }

    public void stopPlayback(){
        sensorManager.unregisterListener(this);
        player.stop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
