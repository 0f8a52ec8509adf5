// Stand-in for the car head-unit library's SoftButtonObject (com.velrario.*): a named button on
// the head unit's screen with its current state; press() plays the head unit's part of a press
// and hands it to the button's listener.
package com.velrario.managers.screen;

public class SoftButtonObject {
    public interface OnPressListener {
        void onPress(SoftButtonObject button);
    }

    private final String name;
    private final SoftButtonState state;
    private final OnPressListener listener;

    public SoftButtonObject(String name, SoftButtonState state, OnPressListener listener) {
        this.name = name;
        this.state = state;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public SoftButtonState getCurrentStateSoftButton() {
        return state;
    }

    public void press() {
        if (listener != null) listener.onPress(this);
    }
}
