// Stand-in for the Google Analytics HitBuilders, which are not served here: build plain hit maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hit keys here are plain words such as "type" and "category", unlike Google Analytics, whose
 * builders use keys such as "&t" and "&ec".
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> m = new HashMap<>();
            m.put("type", "screenview");
            return m;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> m = new HashMap<>();

        public EventBuilder() {
            m.put("type", "event");
        }

        public EventBuilder setCategory(String category) { return put("category", category); }
        public EventBuilder setAction(String action) { return put("action", action); }
        public EventBuilder setLabel(String label) { return put("label", label); }

        private EventBuilder put(String k, String v) {
            if (v != null) m.put(k, v);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(m);
        }
    }
}
