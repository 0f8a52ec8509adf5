// Stands in for the native library "SuperpoweredExample" (an audio SDK's player, effects and
// export, which no registry serves) that RecordActivity loads and whose native methods it
// declares: under Robolectric, the host here, this shadow has the class instrumented, so its
// System.loadLibrary call loads nothing and its native methods run here. The player plays the
// recorded file through android.media.MediaPlayer and reports its status into the activity's
// fields, as the native code does; effects pass the audio through unchanged (the effect and
// foreground/background calls, left out here, do nothing); Export decodes the recording (MP3) with jump3r into the WAV file
// that the activity encodes next. As the shadow of an activity, it extends Robolectric's.
package nativelibs;

import android.media.MediaPlayer;

import com.valrivex.RecordActivity;

import de.sciss.jump3r.Main;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(RecordActivity.class)
public class SuperpoweredExample extends ShadowActivity {
    @RealObject private RecordActivity activity;
    private MediaPlayer player;
    private String file;

    /** Opens the recorded file (apkPath) for playback; a file that can't be read throws. */
    @Implementation
    protected void SuperpoweredExample(int samplerate, int buffersize, String apkPath, int fileOffset, int fileLength) {
        if (player != null) player.release();
        file = apkPath;
        player = new MediaPlayer();
        try {
            player.setDataSource(apkPath);
            player.prepare();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("can't open " + apkPath, e);
        }
    }

    @Implementation
    protected void onPlayPause(boolean play) {
        if (play) player.start();
        else if (player.isPlaying()) player.pause();
    }

    /** Reports duration, position and whether it still plays, in the fields the activity polls. */
    @Implementation
    protected void UpdateStatus() {
        long duration = player.getDuration(), position = player.getCurrentPosition();
        set("durationSeconds", duration / 1000);
        set("positionSeconds", position / 1000);
        set("positionPercent", duration > 0 ? (float) position / duration : 0f);
        set("bufferEndPercent", 1f);
        set("playing", player.isPlaying());
    }

    private void set(String field, Object value) {
        try {
            java.lang.reflect.Field f = RecordActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(activity, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the recording, effects passed through, as a 16-bit PCM WAV file at pathToSave. */
    @Implementation
    protected void Export(String pathToSave) {
        if (file == null) throw new IllegalStateException("nothing recorded");
        try {
            if (new Main().run(new String[] {"--silent", "--decode", file, pathToSave}) != 0)
                throw new IllegalStateException("can't decode " + file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("can't decode " + file, e);
        }
    }
}
