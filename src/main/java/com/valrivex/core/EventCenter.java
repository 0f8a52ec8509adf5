package com.valrivex.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-app event bus keyed by event type. Listeners are called on the main thread, since they
 * touch views.
 */
public class EventCenter {
	/** A post was deleted; data: post id. */
	public static final int POST_DELETED = 1;
	/** A repost was deleted; data: id of the original post. */
	public static final int REPOST_DELETED = 2;
	/** A post's image was replaced; data: post id, new image path. */
	public static final int POST_IMAGE_CHANGED = 3;
	/** A post's comment count changed; data: post id, change, whether the feed should refresh. */
	public static final int COMMENT_COUNT_CHANGED = 4;

	public interface EventListener {
		void onEvent(int eventType, Object... data);
	}

	private static EventCenter instance;
	private final Map<Integer, CopyOnWriteArrayList<EventListener>> listeners = new ConcurrentHashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized EventCenter getInstance() {
		if (instance == null) {
			instance = new EventCenter();
		}
		return instance;
	}

	private CopyOnWriteArrayList<EventListener> listenersOf(int eventType) {
		return listeners.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>());
	}

	public void addListener(EventListener listener, int eventType) {
		listenersOf(eventType).addIfAbsent(listener);
	}

	public void removeListener(EventListener listener, int eventType) {
		listenersOf(eventType).remove(listener);
	}

	public void dispatchEvent(final int eventType, final Object... data) {
		Runnable dispatch = new Runnable() {
			@Override
			public void run() {
				for (EventListener listener : listenersOf(eventType)) {
					listener.onEvent(eventType, data);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatch.run();
		} else {
			mainHandler.post(dispatch);
		}
	}
}
