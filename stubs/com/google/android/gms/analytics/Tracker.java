// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.Tracker), not served. There is no
// analytics service here: hits are kept in memory only.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	protected final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	public void send(Map<String, String> params) {
		sentHits.add(params);
	}
}
