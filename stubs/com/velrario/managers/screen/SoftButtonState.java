// Stand-in for the car head-unit library's soft-button state (com.velrario.*): the button's text
// and whether it shows highlighted.
package com.velrario.managers.screen;

public class SoftButtonState {
    private final String text;
    private boolean highlighted;

    public SoftButtonState(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean getIsHighlighted() {
        return highlighted;
    }

    public void setIsHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
