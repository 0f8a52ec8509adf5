package com.valrivex;

/**
 * Event-bus payloads of the record button.
 */
public class RecordEvents {

	/**
	 * The record button of the screen named calledActivity was pressed (started true) or released
	 * (started false).
	 */
	public static class RecordedEvent {
		public final String calledActivity;
		public final boolean started;

		public RecordedEvent(String calledActivity, boolean started) {
			this.calledActivity = calledActivity;
			this.started = started;
		}
	}
}
