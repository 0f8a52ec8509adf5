package com.valrivex;

/**
 * Event-bus payloads for the feed.
 */
public class FeedEvents {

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
