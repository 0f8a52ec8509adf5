// Stand-in for the car head-unit library's ScreenManager (com.velrario.*): keeps the soft buttons,
// text fields and artwork the app puts on the head unit's screen, for a reader in place of the
// display.
package com.velrario.managers.screen;

import com.velrario.managers.file.filetypes.SdlArtwork;

import java.util.ArrayList;
import java.util.List;

public class ScreenManager {
    private List<SoftButtonObject> softButtons = new ArrayList<>();
    private String textField1, textField2, textField3;
    private SdlArtwork primaryGraphic;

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

    public String getTextField3() {
        return textField3;
    }

    public void setTextField3(String text) {
        textField3 = text;
    }

    public SdlArtwork getPrimaryGraphic() {
        return primaryGraphic;
    }

    public void setPrimaryGraphic(SdlArtwork artwork) {
        primaryGraphic = artwork;
    }
}
