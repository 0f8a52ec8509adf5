// Stand-in for ExoPlayer 2's ui.DefaultTimeBar: a bar that PlayerControlView fills with the
// buffered and played parts of the duration.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This bar only draws, ignoring the layout's colour attributes, and it takes no touches, unlike
 * ExoPlayer's DefaultTimeBar, which lets the user scrub.
 */
public class DefaultTimeBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long position, buffered, duration;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (16 * getResources().getDisplayMetrics().density));
    }

    void setProgress(long position, long buffered, long duration) {
        this.position = position;
        this.buffered = buffered;
        this.duration = duration;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() / 2f, left = getPaddingLeft();
        float bar = 4 * getResources().getDisplayMetrics().density;
        float played = duration > 0 ? left + w * Math.min(position, duration) / duration : left;
        float loaded = duration > 0 ? left + w * Math.min(buffered, duration) / duration : left;
        paint.setColor(0x33808080);
        canvas.drawRect(left, h - bar / 2, left + w, h + bar / 2, paint);
        paint.setColor(0x66808080);
        canvas.drawRect(left, h - bar / 2, loaded, h + bar / 2, paint);
        paint.setColor(0xFF1E88E5);
        canvas.drawRect(left, h - bar / 2, played, h + bar / 2, paint);
        canvas.drawCircle(played, h, bar * 1.5f, paint);
    }
}
