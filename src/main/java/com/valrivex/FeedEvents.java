package com.valrivex;

import android.net.Uri;

/**
 * Event-bus payloads for the feed.
 */
public class FeedEvents {

	/**
	 * The image chosen as the cover of the post whose id is key; requestCode is
	 * ImagePickerDialog.SOURCE_CAMERA or SOURCE_GALLERY.
	 */
	public static class ImageChosenEvent {
		public final int requestCode;
		public final String key;
		public final Uri imageUri;

		public ImageChosenEvent(int requestCode, String key, Uri imageUri) {
			this.requestCode = requestCode;
			this.key = key;
			this.imageUri = imageUri;
		}
	}

	/**
	 * Playback of a feed item started elsewhere (the car head unit) has stopped; the feed resets
	 * the item's row at position.
	 */
	public static class StopPlaybackEvent {
		public final FeedAdapter.FeedItem item;
		public final int position;

		public StopPlaybackEvent(FeedAdapter.FeedItem item, int position) {
			this.item = item;
			this.position = position;
		}
	}
}
