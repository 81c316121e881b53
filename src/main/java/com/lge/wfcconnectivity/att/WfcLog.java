/*
 * Wraps android.util.Log so every message carries one shared tag and a prefix naming the calling
 * class, method and line. init, called at startup, derives the tag from this class's package name.
 * The logging methods then build each prefix from the call stack.
 */
package com.lge.wfcconnectivity.att;

import android.util.Log;

import com.lge.wfcsupport.CommonConfig;

public final class WfcLog {
    private static final boolean sDEBUG = CommonConfig.sDEBUG;

    private static String sTAG = "WFC";

    /**
     * Acts only while the tag is still the default. It takes the first name segment containing wfc
     * (any case) as the tag and, if the next segment lacks wfc, appends it upper-cased after an
     * underscore, then stops; segments x, wfcnet, core, Log give wfcnet_CORE.
     */
    public static final void init() {

        if (!"WFC".equals(WfcLog.sTAG)) {
            return;
        }

        String temp_name = WfcLog.class.getName();

        if (temp_name.isEmpty()) {
            return;
        }

        String[] temp = temp_name.replace('.', '/').split("/");

        boolean bFoundPkg = false;

        for (String p : temp) {

            if (!bFoundPkg) {
                if (p.toLowerCase().contains("wfc")) {
                    sTAG = p;
                    bFoundPkg = true;
                }
                continue;
            }

            if (!p.toLowerCase().contains("wfc")) {
                sTAG = sTAG.concat("_").concat(p.toUpperCase());
            }
            return;
        }
    }

    public static final void d(String log) {
        Log.d(sTAG, getMessage(log));
    }

    public static final void i(String log) {
        Log.i(sTAG, getMessage(log));
    }

    public static final void w(String log) {
        Log.w(sTAG, getMessage(log));
    }

    public static final void e(String log) {
        Log.e(sTAG, getMessage(log));
    }

    public static final void e(String log, Throwable t) {
        Log.e(sTAG, getMessage(log), t);
    }

    /**
     * Returns the text after the last delimiter, so a.b.Cls gives Cls; null and empty input give
     * placeholders instead of failing.
     */
    public static String lastSubString(String s, String delimiter) {

        if (s == null) {
            return "(null)";
        }

        if (s.isEmpty()) {
            return "(empty)";
        }

        int index = (delimiter == null) ? -1 : s.lastIndexOf(delimiter);

        s = (index < 0) ? s : s.substring(index + 1, s.length());

        return s;
    }

    private static String getMessage(String log) {
        // Index 2 skips getMessage and the public d/i/w/e method to reach their caller; calling
        // getMessage through any extra layer would report the wrong frame.
        StackTraceElement ste = new Throwable().getStackTrace()[2];

        return "[" + lastSubString(ste.getClassName(), ".") + "::"
                + ste.getMethodName() + ":" + ste.getLineNumber() + "] " + log;
    }
}
