package events;

import android.net.Uri;

/**
 * Posted on the event bus by the image picker opened from the profile editor. source is
 * ImagePickerDialog.SOURCE_CAMERA or SOURCE_GALLERY; tag names the image being replaced ("bg"
 * or "profile").
 */
public class ImageChosenEvent {
	public final int source;
	public final String tag;
	public final Uri uri;

	public ImageChosenEvent(int source, String tag, Uri uri) {
		this.source = source;
		this.tag = tag;
		this.uri = uri;
	}
}
