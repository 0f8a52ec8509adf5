// Stand-in for Google Analytics' HitBuilders: the screen-view and event hits the app builds, as
// maps of their fields ("type", "category", "action", "label").
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys here are plain names, whereas the library's build() uses measurement-protocol keys such as
 * &t, &ec and &ea.
 */
public final class HitBuilders {
    private HitBuilders() {}

    public static class ScreenViewBuilder {
        final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder() {
            hit.put("type", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static final class EventBuilder extends ScreenViewBuilder {
        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        private EventBuilder set(String key, String value) {
            if (value != null) hit.put(key, value);
            return this;
        }
    }
}
