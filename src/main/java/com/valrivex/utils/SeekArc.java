/*
 * Draws a grey track and a blue progress arc in a centred square, and turns touches on the arc
 * into progress. Both setProgress and touches go through update, which clamps, redraws and tells
 * the listener, with fromUser telling the two apart. A drag is framed by onStartTrackingTouch and
 * onStopTrackingTouch.
 */
package com.valrivex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar bent into an arc of 270 degrees around the view's centre, open at the bottom, with
 * progress 0 to 100 (starting at 50) running clockwise from its lower left end. Touching or
 * dragging on the arc sets the progress to the touched angle; touches in the gap at the bottom
 * are ignored.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int MAX = 100;
    /**
     * Canvas angles run clockwise from three o'clock, so 135 is the lower left and the arc ends at
     * 405, that is 45, the lower right.
     */
    private static final float START = 135f, SWEEP = 270f;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 50;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(Color.LTGRAY);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeWidth(stroke);
        bar.setStrokeCap(Paint.Cap.ROUND);
        bar.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        update(progress, false);
    }

    private void update(int value, boolean fromUser) {
        // Clamps to 0..100, and a value equal to the current one returns before any redraw or
        // callback, so setProgress(150) at 100 does nothing.
        value = Math.max(0, Math.min(MAX, value));
        if (value == progress) return;
        progress = value;
        invalidate();
        if (listener != null) listener.onProgressChanged(this, progress, fromUser);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = bar.getStrokeWidth();
        // Inset by the stroke width so the stroke is not cut at the view's edges; the oval is a
        // centred square of the smaller side.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawArc(oval, START, SWEEP, false, track);
        // Progress 50 gives a sweep of 270 * 50 / 100 = 135 degrees.
        canvas.drawArc(oval, START, SWEEP * progress / MAX, false, bar);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag until up or cancel releases
                // it.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through
            case MotionEvent.ACTION_MOVE:
                double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
                // Adding 720 keeps the dividend positive, since Java's % keeps its sign: a touch
                // straight above gives -90, so (-90 - 135 + 720) % 360 = 135, progress 50;
                // straight below gives 90, so 315, beyond 270 and ignored.
                double fromStart = (angle - START + 720) % 360;
                if (fromStart <= SWEEP) update((int) Math.round(fromStart / SWEEP * MAX), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
