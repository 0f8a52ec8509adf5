/*
 * Turns touches on a RecyclerView into item taps and long presses. onInterceptTouchEvent finds the
 * child under each touch and feeds the event to a GestureDetector. A single tap-up makes the
 * detector return true, which reports a click on that child's adapter position and consumes the
 * event. Long presses come from the same detector and are reported through its onLongPress
 * callback instead.
 */
package com.valrivex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener listener;
    /**
     * Shared between the interception path and the long-press callback, so both see the same
     * gesture state.
     */
    GestureDetector gestureDetector;

    public RecyclerClickListener(Context context, final RecyclerView recycleView,
            OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Returning true here is what makes the detector call in
                        // onInterceptTouchEvent report a tap.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Looks up the child again from the press coordinates, because the
                        // callback receives only the motion event.
                        View child = recycleView.findChildViewUnder(e.getX(),
                                e.getY());
                        if (child != null && listener != null) {
                            listener.onItemLongClick(child,
                                    recycleView
                                            .getChildAdapterPosition(child));
                        }
                    }
                });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, events with no child under them never reach the detector,
        // so a gesture that starts between items is not tracked.
        if (child != null && listener != null
                && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            // Returning true consumes the event, and RecyclerView then sends the rest of that
            // gesture to onTouchEvent here, which ignores it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Do nothing
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Do nothing
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
