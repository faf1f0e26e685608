// Stand-in for Google Play services' analytics HitBuilders: builds an event hit as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder(String category, String action) {
            // These are plain keys; the library stores category and action under its own parameter
            // keys.
            mHit.put("category", category);
            mHit.put("action", action);
        }

        public EventBuilder setAll(Map<String, String> params) {
            if (params != null) mHit.putAll(params);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
