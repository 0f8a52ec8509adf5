// Stand-in for the car head-unit library's SdlArtwork (com.velrario.*): an image, named and given
// by its Uri, for the head unit's screen. With no head unit it is only kept, not uploaded.
package com.velrario.managers.file.filetypes;

import android.net.Uri;

public class SdlArtwork {
    private final String name;
    private final Uri uri;

    public SdlArtwork(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
