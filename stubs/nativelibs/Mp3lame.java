// Stands in for the native library "mp3lame" that Mp3Recorder loads: under Robolectric, the host
// here, this shadow has the class instrumented, so its System.loadLibrary call loads nothing. The
// encoding itself is done by the SimpleLame stand-in (com.uraroji.garage.android.lame).
package nativelibs;

import com.valrivex.Mp3Recorder;

import org.robolectric.annotation.Implements;

@Implements(Mp3Recorder.class)
public class Mp3lame {
}
