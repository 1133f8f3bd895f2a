/*
 * Receives the outcome of a cached icon load: a Bitmap on success, or the status, headers and body
 * on failure.
 */
package net.talveren.asdk.core.cache;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public interface CachedIconLoadListener {
	void onFailure(final int statusCode,
			final Map<String, List<String>> headers, final String body);

	void onSuccess(final Bitmap bm);
}
