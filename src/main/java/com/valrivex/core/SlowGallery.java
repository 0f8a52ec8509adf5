package com.valrivex.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A horizontal gallery whose flings are slowed: a fling's speed is capped at 1400 dp/s, which
 * carries it about one item of the app's galleries. onFling may be called with null events, as
 * the auto-scroll does.
 */
@SuppressWarnings("deprecation")
public class SlowGallery extends Gallery {

    private final float maxVelocity;

    public SlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxVelocity = 1400 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, Math.max(-maxVelocity, Math.min(maxVelocity, velocityX)), velocityY);
    }
}
