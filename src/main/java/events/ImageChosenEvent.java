package events;

import android.net.Uri;

/**
 * Posted on the event bus by the image picker with the picked image. source is 0 for the camera
 * and 1 for the gallery; tag names the image being replaced ("bg", "profile"); postId is the post
 * whose image is replaced, or "" when none.
 */
public class ImageChosenEvent {
	public final int source;
	public final String tag;
	public final String postId;
	public final Uri uri;

	public ImageChosenEvent(int source, String tag, String postId, Uri uri) {
		this.source = source;
		this.tag = tag;
		this.postId = postId;
		this.uri = uri;
	}
}
