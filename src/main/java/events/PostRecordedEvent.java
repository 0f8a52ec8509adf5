package events;

/**
 * Posted on the event bus once a new post has been recorded and published.
 */
public class PostRecordedEvent {
	public final String message;

	public PostRecordedEvent(String message) {
		this.message = message;
	}
}
