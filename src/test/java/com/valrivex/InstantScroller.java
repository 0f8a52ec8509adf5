package com.valrivex;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's clock stands still while the main looper runs its messages, so a scroll that
 * posts itself until its time is up (the Discover gallery's auto-scroll) would never end there:
 * here each such scroll jumps to its end at once.
 */
@Implements(Scroller.class)
public class InstantScroller {
    @RealObject
    private Scroller real;

    @Implementation
    protected boolean computeScrollOffset() {
        if (real.isFinished())
            return false;
        real.abortAnimation();
        return true;
    }
}
