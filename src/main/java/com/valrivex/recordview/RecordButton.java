package com.valrivex.recordview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.valrivex.RecordEvents;
import com.valrivex.utils.EventBusProvider;

/**
 * A hold-to-record button. Pressing it posts a RecordedEvent with started set, and letting go
 * (or the gesture being cancelled) posts one with started cleared, each naming the screen given
 * to setCalledActivity, whose subscriber starts and stops its recorder. A short press is also a
 * click for any click listener.
 */
public class RecordButton extends FrameLayout {

    private String calledActivity = "";

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setCalledActivity(String calledActivity) {
        this.calledActivity = calledActivity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                EventBusProvider.getEventBus().post(new RecordEvents.RecordedEvent(calledActivity, true));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                EventBusProvider.getEventBus().post(new RecordEvents.RecordedEvent(calledActivity, false));
                break;
        }
        return super.onTouchEvent(event);
    }
}
