/*
 * Times named sections using one start map shared by all threads and guarded by the class lock.
 */
package lt.dranoro.utils;

import java.util.HashMap;

/**
 * Measures the time between {@link #onStart(String, String)} and {@link #onStop(String, String)}
 * calls with the same key.
 */
public class Profiler {
	private static final HashMap<String, Long> starts = new HashMap<String, Long>();

	public static synchronized void onStart(String key, String message) {
		L.d(message);
		starts.put(key, System.currentTimeMillis());
	}

	public static synchronized void onStop(String key, String message) {
		// Removing the start reports each start only once. A stop without a start logs 0 ms, and a
		// second start before the stop restarts the timing.
		Long start = starts.remove(key);
		L.d("%s (%d ms)", message, start == null ? 0 : System.currentTimeMillis() - start);
	}
}
