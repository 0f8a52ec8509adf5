// Stands in for the native library "SuperpoweredExampleEdit" (an audio SDK's code, which no registry
// serves) that ProfileTab loads: under Robolectric, the host here, this shadow has the class
// instrumented, so its System.loadLibrary call loads nothing. ProfileTab calls no native method.
package nativelibs;

import com.valrivex.ProfileTab;

import org.robolectric.annotation.Implements;

@Implements(ProfileTab.class)
public class SuperpoweredExampleEdit {
}
