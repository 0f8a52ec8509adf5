// Stand-in for the car head-unit library's ScreenManager (com.velrario.*): keeps the soft buttons
// and text fields the app puts on the head unit's screen, for a reader in place of the display.
package com.velrario.managers.screen;

import java.util.ArrayList;
import java.util.List;

public class ScreenManager {
    private List<SoftButtonObject> softButtons = new ArrayList<>();
    private String textField1, textField2;

    public List<SoftButtonObject> getSoftButtonObjects() {
        return softButtons;
    }

    public void setSoftButtonObjects(List<SoftButtonObject> buttons) {
        softButtons = new ArrayList<>(buttons);
    }

    public String getTextField1() {
        return textField1;
    }

    public void setTextField1(String text) {
        textField1 = text;
    }

    public String getTextField2() {
        return textField2;
    }

    public void setTextField2(String text) {
        textField2 = text;
    }
}
