// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.HitBuilders), not served; only the
// members the app calls. A hit is the map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder> {
		private final Map<String, String> params = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public final T set(String paramName, String paramValue) {
			if (paramName != null) {
				params.put(paramName, paramValue);
			}
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}
	}
}
