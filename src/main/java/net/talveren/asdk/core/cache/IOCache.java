package net.talveren.asdk.core.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.talveren.asdk.core.GLog;

public class IOCache {
	private final static String TAG = "DrawableManager";

	/**
	 * Access order: get() moves an entry last, so iteration starts at the least recently used.
	 */
	private Map<String, InputStream> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, InputStream>(10, 1.5f,
					true));// Last argument true for LRU ordering
	private long size = 0;// current allocated size
	private long limit = 1000000;// max memory in bytes

	/**
	 * Replaces the 1000000-byte default with a quarter of the maximum heap.
	 */
	public IOCache() {
		// use 25% of the maximum heap size
		setLimit(Runtime.getRuntime().maxMemory() / 4);
	}

	public void setLimit(long newLimit) {
		// A lower limit only evicts on the next put.
		limit = newLimit;
		GLog.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
	}

	public InputStream get(String id) {
		try {
			if (!cache.containsKey(id))
				return null;
			return cache.get(id);
		} catch (NullPointerException ex) {
            GLog.printStackTrace(TAG, ex);
        }
		return null;
	}

	public void put(String id, InputStream is) {
		try {
			// Subtract the replaced entry's size so it isn't counted twice.
			if (cache.containsKey(id))
				size -= getSizeInBytes(cache.get(id));
			cache.put(id, is);
			size += getSizeInBytes(is);
			checkSize();
		} catch (Throwable th) {
		    GLog.printStackTrace(TAG, th);
		}
	}

	private void checkSize() {
		GLog.i(TAG, "cache size=" + size + " length=" + cache.size());
		if (size > limit) {
			Iterator<Map.Entry<String, InputStream>> iter = cache.entrySet()
					.iterator();// least recently accessed item will be the
								// first one iterated
			while (iter.hasNext()) {
				Map.Entry<String, InputStream> entry = iter.next();
				size -= getSizeInBytes(entry.getValue());
				iter.remove();
				if (size <= limit)
					break;
			}
			GLog.i(TAG, "Clean cache. New size " + cache.size());
		}
	}

	public void clear() {
		try {
			cache.clear();
			size = 0;
		} catch (NullPointerException ex) {
            GLog.printStackTrace(TAG, ex);
        }
	}

	/**
	 * The bytes the stream can still give without blocking; null or an unreadable stream counts
	 * as zero.
	 */
	long getSizeInBytes(InputStream is) {
		if (is == null) {
			return 0;
		}
		try {
			return is.available();
		} catch (IOException e) {
			return 0;
		}
	}
}
