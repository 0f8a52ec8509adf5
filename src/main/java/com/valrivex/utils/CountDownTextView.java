package com.valrivex.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * The time left of a playing post. It sits as exo_position in the player controls, which write
 * the elapsed position into it as "m:ss" or "h:mm:ss"; it shows the duration less that position
 * instead. setDuration takes the post's length in seconds and shows it whole until playback
 * reports a position. Text that is not a time is shown as it is.
 */
public class CountDownTextView extends AppCompatTextView {

    private int durationSec;

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int seconds) {
        durationSec = seconds;
        super.setText(format(seconds), BufferType.NORMAL);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (durationSec > 0 && text != null && text.toString().matches("\\d+(:\\d{1,2}){1,2}")) {
            int elapsed = 0;
            for (String part : text.toString().split(":")) elapsed = elapsed * 60 + Integer.parseInt(part);
            text = format(Math.max(0, durationSec - elapsed));
        }
        super.setText(text, type);
    }

    private static String format(int seconds) {
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
