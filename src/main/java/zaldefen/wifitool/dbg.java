/*
 * Joins any arguments into one message and sends it at the chosen level under one fixed tag;
 * Throwables become their stack trace text.
 */
package zaldefen.wifitool;

import android.util.Log;

/**
 * The app's logger: each call writes its parts (strings, numbers, a Throwable with its stack
 * trace) as one android.util.Log line under one tag.
 */
final class dbg {
	private static final String TAG = "wifitool";

	static void d(Object... parts) {
		Log.d(TAG, join(parts));
	}

	static void i(Object... parts) {
		Log.i(TAG, join(parts));
	}

	static void w(Object... parts) {
		Log.w(TAG, join(parts));
	}

	static void e(Object... parts) {
		Log.e(TAG, join(parts));
	}

	private static String join(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// The space goes before every part but the first; an empty first part leaves the
			// builder empty, so the next part gets no space.
			if (sb.length() > 0)
				sb.append(' ');
			if (part instanceof Throwable)
				sb.append(Log.getStackTraceString((Throwable) part));
			else
				sb.append(part);
		}
		return sb.toString();
	}
}
