// Stand-in for LAME's JNI wrapper SimpleLame (native, served by no registry): hands the MP3
// encoding on to jump3r (de.sciss:jump3r), LAME ported to Java. init fixes the input rate and
// channel count and the output rate and bitrate (kbit/s); encode and flush return the bytes
// written to mp3buf, or -1 on failure; encodefile encodes a whole WAV file with those settings.
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class SimpleLame {
    private static LameEncoder encoder;
    private static int channels = 1, outSampleRate = -1, bitrate = LameEncoder.BITRATE_AUTO;

    private SimpleLame() {}

    public static synchronized void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
        close();
        channels = outChannel;
        SimpleLame.outSampleRate = outSampleRate;
        bitrate = outBitrate;
        encoder = encoder(new AudioFormat(inSampleRate, 16, outChannel, true, false));
    }

    private static LameEncoder encoder(AudioFormat source) {
        return new LameEncoder(source, new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, -1, source.getChannels(), -1, -1,
                false, Collections.singletonMap(LameEncoder.P_BITRATE, bitrate)));
    }

    /** Encodes samples 16-bit samples per channel (right is read only for two channels). */
    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        try {
            byte[] pcm = new byte[samples * channels * 2];
            for (int i = 0, o = 0; i < samples; i++) {
                for (int c = 0; c < channels; c++, o += 2) {
                    short s = c == 0 ? left[i] : right[i];
                    pcm[o] = (byte) s;
                    pcm[o + 1] = (byte) (s >> 8);
                }
            }
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static synchronized int flush(byte[] mp3buf) {
        try {
            return encoder.encodeFinish(mp3buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static synchronized void close() {
        if (encoder != null) encoder.close();
        encoder = null;
    }

    /** Encodes the WAV file inPath (any PCM format, mixed to init's channel count) to the MP3 file outPath. */
    public static synchronized void encodefile(String inPath, String outPath) {
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(new File(inPath));
             OutputStream out = new FileOutputStream(outPath)) {
            AudioFormat f = raw.getFormat();
            AudioInputStream in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, channels, true, false), raw);
            LameEncoder file = encoder(in.getFormat());
            byte[] pcm = new byte[file.getPCMBufferSize()], mp3 = new byte[file.getMP3BufferSize()];
            for (int n; (n = in.read(pcm)) > 0; ) out.write(mp3, 0, file.encodeBuffer(pcm, 0, n, mp3));
            out.write(mp3, 0, file.encodeFinish(mp3));
            file.close();
        } catch (Exception e) {
            throw new IllegalStateException("encodefile " + inPath, e);
        }
    }
}
