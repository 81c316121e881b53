/*
 * Static logging helpers that write to android.util.Log under a tag built once by init from this
 * class's package name. Each message is prefixed with the calling class, method and line number,
 * taken from the current stack trace.
 */
package com.lge.wfcconnectivity.telus;

import android.util.Log;

import com.lge.wfcsupport.CommonConfig;

public final class WfcLog {

    /**
     * Stays "WFC" until init rewrites it; init returns at once when the tag has already changed,
     * so later calls do nothing.
     */
    private static String sTAG = "WFC";

    private static final boolean sDEBUG = CommonConfig.sDEBUG;

    public static final void init() {

        if (!"WFC".equals(sTAG)) {
            return;
        }

        // For com.lge.wfcconnectivity.telus.WfcLog, the first segment containing "wfc" is
        // "wfcconnectivity". The next segment, "telus", does not contain it, so the tag becomes
        // "wfcconnectivity_TELUS".
        final String temp_name = WfcLog.class.getName();

        if (!temp_name.isEmpty()) {
            final String[] temp = temp_name.replace('.', '/').split("/");
            boolean bFoundPkg = false;

            for (String p : temp) {
                if (!bFoundPkg) {
                    if (p.toLowerCase().contains("wfc")) {
                        sTAG = p;
                        bFoundPkg = true;
                    }
                } else {
                    if (!p.toLowerCase().contains("wfc")) {
                        sTAG = sTAG.concat("_").concat(p.toUpperCase());
                    }
                    // Only the segment right after the match is checked, so at most one suffix is
                    // added.
                    break;
                }
            }
        }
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
     * Returns the text after the last delimiter, so "a.b.Cls" with "." gives "Cls"; with no
     * delimiter found, the whole string is returned.
     */
    public static String lastSubString(final String s, final String delimiter) {
        final String retVal;
        if (s == null) {
            retVal = "(null)";
        } else if (s.isEmpty()) {
            retVal = "(empty)";
        } else {
            int index;
            if (delimiter == null) {
                index = -1;
            } else {
                index = s.lastIndexOf(delimiter);
            }
            retVal = (index < 0 ? s : s.substring(index + 1, s.length()));
        }
        return retVal;
    }

    private static String getMessage(String log) {
        // Index 0 is getMessage and index 1 is d, i or e, so 2 is their caller; this holds only
        // when those wrappers call getMessage directly.
        final StackTraceElement ste = new Throwable().getStackTrace()[2];
        return "[" + lastSubString(ste.getClassName(), ".") + "::" + ste.getMethodName() + ":"
                + ste.getLineNumber() + "] " + log;
    }
}
