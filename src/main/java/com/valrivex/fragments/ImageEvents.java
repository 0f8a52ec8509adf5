package com.valrivex.fragments;

import android.net.Uri;

/**
 * Event-bus payloads of the image picker opened from the record screen.
 */
public class ImageEvents {

	/**
	 * The image chosen for the new post; type is ImagePickerDialog.SOURCE_CAMERA or
	 * SOURCE_GALLERY.
	 */
	public static class ImageChosenEvent {
		public final int type;
		public final Uri uri;

		public ImageChosenEvent(int type, Uri uri) {
			this.type = type;
			this.uri = uri;
		}
	}
}
