package com.valrivex.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress as an arc drawn clockwise from the top: a faint full rim, the secondary
 * progress (such as what is buffered) in a pale arc, and the progress in a solid arc, which
 * setBarShader can paint with a gradient. Both progress values are percents, kept within 0 to
 * 100.
 */
public class ProgressWheel extends View {

    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG), secondary = new Paint(Paint.ANTI_ALIAS_FLAG),
            bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress, secondaryProgress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{rim, secondary, bar}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
        }
        rim.setColor(Color.argb(40, 0, 0, 0));
        secondary.setColor(Color.argb(90, 0x1e, 0x88, 0xe5));
        bar.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    public void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setSecoderyProgress(int percent) {
        secondaryProgress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setBarShader(Shader shader) {
        bar.setShader(shader);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = bar.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(oval, 0, 360, false, rim);
        canvas.drawArc(oval, -90, secondaryProgress * 3.6f, false, secondary);
        canvas.drawArc(oval, -90, progress * 3.6f, false, bar);
    }
}
