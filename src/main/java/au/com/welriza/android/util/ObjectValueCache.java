package au.com.welriza.android.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of values computed for an object, keyed by the object's id and a value key.
 * Entities use it to keep derived values (e.g. an invoice's latest payment date) between reads;
 * it is cleared with the database.
 */
public class ObjectValueCache {

	protected static final ConcurrentHashMap<String, Map<String, Object>> cache = new ConcurrentHashMap<String, Map<String, Object>>();

	protected ObjectValueCache() {}

	// Returns the cached value, or null when nothing is cached for this object id and key
	public static Object getCachedValue(String objectId, String key) {
		if (objectId == null || key == null)
			return null;

		Map<String, Object> values = cache.get(objectId);
		return values == null ? null : values.get(key);
	}

	// Caches a value; a null value removes the entry (store a NullObject to cache "null")
	public static void setCachedValue(String objectId, String key, Object value) {
		if (objectId == null || key == null)
			return;

		if (value == null) {
			removeCachedValue(objectId, key);
			return;
		}

		Map<String, Object> values = cache.get(objectId);
		if (values == null) {
			values = new ConcurrentHashMap<String, Object>();
			Map<String, Object> existing = cache.putIfAbsent(objectId, values);
			if (existing != null)
				values = existing;
		}
		values.put(key, value);
	}

	public static void removeCachedValue(String objectId, String key) {
		if (objectId == null || key == null)
			return;

		Map<String, Object> values = cache.get(objectId);
		if (values != null)
			values.remove(key);
	}

	// Drops every value cached for one object
	public static void clearCache(String objectId) {
		if (objectId != null)
			cache.remove(objectId);
	}

	// Drops every cached value
	public static void clearCache() {
		cache.clear();
	}

}
