package com.valrivex.utils;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A round avatar: the image clipped to the largest circle centred in the view.
 */
public class CircleImageView extends RoundedImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void buildClip(Path path, int w, int h) {
        path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }
}
