/*
 * Static logging helper that writes to the Android log under a tag derived once from its own
 * package path, and prefixes each message with the calling class, method and line taken from the
 * stack.
 */
package com.lge.wfcconnectivity;

import android.util.Log;

import com.lge.wfcsupport.CommonConfig;

////////////////////////////////////////////////
// Log Management class
// call function, package name, class name, line number
////////////////////////////////////////////////

public final class WfcLog {
	private static final boolean sDEBUG = CommonConfig.sDEBUG;
	private static String sTAG = "WFC";

	public static final void init() {
		// After a successful init the tag no longer equals the default, so later calls return at
		// once.
		if ("WFC".equals(sTAG) == false) return; // TAG is already updated (WFC_xxx)

		final String temp_name = WfcLog.class.getName();

		if (temp_name.isEmpty() == false) {
			// The class name is split on dots; the first segment containing wfc, wfcconnectivity,
			// becomes the tag, and the following segment WfcLog also contains wfc, so nothing is
			// appended and the loop stops.
			final String[] temp = temp_name.replace('.', '/').split("/");
			boolean bFoundPkg = false;

			for (String p : temp) {
				if (bFoundPkg == false) { // check 'wfc'
					if (p.toLowerCase().contains("wfc")) {
						bFoundPkg = true;
						sTAG = p;
					}
				} else {
					// concat the next pkg to the wfc
					if (p.toLowerCase().contains("wfc") == false) {
						sTAG = sTAG.concat("_").concat(p.toUpperCase());
					}
					break;
				}
			}
		}
	}

	public static final void v(String log) {
		Log.v(sTAG, getMessage(log));
	}

	public static final void d(String log) {
		Log.d(sTAG, getMessage(log));
	}

	public static final void i(String log) {
		Log.i(sTAG, getMessage(log));
	}

	public static final void e(String log) {
		Log.e(sTAG, getMessage(log));
	}

	/**
	 * Returns the text after the last delimiter, the whole string when the delimiter is null or
	 * absent, and marker text for null or empty input; for example a.b.Foo with a dot gives Foo.
	 */
	public static String lastSubString(String s, String delimiter) {
		if (s == null) return "(null)";
		else if (s.isEmpty()) return "(empty)";

		int index = (delimiter == null) ? -1 : s.lastIndexOf(delimiter);

		return (index < 0) ? s : s.substring(index + 1, s.length());
	}

	private static String getMessage(String log) {
		// Frame 0 is this method and frame 1 is the v, d, i or e wrapper, so frame 2 is their
		// caller; calling getMessage at any other depth would report the wrong frame.
		StackTraceElement ste = new Throwable().getStackTrace()[2];
		String s = "[" + lastSubString(ste.getClassName(), ".") + "::" + ste.getMethodName() + ":" + ste.getLineNumber() + "] " + log;
		return s;
	}
}
