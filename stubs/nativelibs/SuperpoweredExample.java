// Stands in for the native library "SuperpoweredExample" (an audio SDK's player, effects and
// export, which no registry serves) that RecordActivity loads and whose native methods it
// declares: under Robolectric, the host here, this shadow has the class instrumented, so its
// System.loadLibrary call loads nothing and its native methods run here.
package nativelibs;

import com.valrivex.RecordActivity;

import org.robolectric.annotation.Implements;

@Implements(RecordActivity.class)
public class SuperpoweredExample {
}
