/*
 * Stand-in for the settings store of the Wi-Fi calling support library, another program's code
 * that is not available here. Only the members this app calls are present. Each table keeps its
 * values in the app's SharedPreferences; table 2 is the AT&T table (CONTENT_URI_ATT), every other
 * table and the 3-argument forms use CONTENT_URI. Every write notifies the ContentObservers
 * registered on Uri.withAppendedPath(<table uri>, key).
 */
package com.lge.wfcsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class WfcDBSetting {
    public static final Uri CONTENT_URI = Uri.parse("content://com.lge.wfcsupport/wfc");
    public static final Uri CONTENT_URI_ATT = Uri.parse("content://com.lge.wfcsupport/wfc_att");

    private static final int TABLE_DEFAULT = 1;
    private static final int TABLE_ATT = 2;

    private static Uri tableUri(int table) {
        return table == TABLE_ATT ? CONTENT_URI_ATT : CONTENT_URI;
    }

    private static SharedPreferences table(Context context, int table) {
        return context.getSharedPreferences(tableUri(table).getLastPathSegment(), Context.MODE_PRIVATE);
    }

    private static boolean write(Context context, String key, Object value, int table) {
        boolean done = table(context, table).edit().putString(key, String.valueOf(value)).commit();
        context.getContentResolver().notifyChange(Uri.withAppendedPath(tableUri(table), key), null);
        return done;
    }

    public static String getString(Context context, String key, String def, int table) {
        return table(context, table).getString(key, def);
    }

    public static String getString(Context context, String key, String def) {
        return getString(context, key, def, TABLE_DEFAULT);
    }

    public static int getInt(Context context, String key, int def, int table) {
        String value = getString(context, key, null, table);
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int getInt(Context context, String key, int def) {
        return getInt(context, key, def, TABLE_DEFAULT);
    }

    public static boolean getBoolean(Context context, String key, boolean def, int table) {
        String value = getString(context, key, null, table);
        return value == null ? def : ("true".equalsIgnoreCase(value) || "1".equals(value));
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getBoolean(context, key, def, TABLE_DEFAULT);
    }

    public static boolean updateString(Context context, String key, String value, int table) {
        return write(context, key, value, table);
    }

    public static boolean updateString(Context context, String key, String value) {
        return write(context, key, value, TABLE_DEFAULT);
    }

    public static boolean updateInt(Context context, String key, int value, int table) {
        return write(context, key, value, table);
    }

    public static boolean updateBoolean(Context context, String key, boolean value, int table) {
        return write(context, key, value, table);
    }

    public static void putInt(Context context, String key, int value, int table) {
        write(context, key, value, table);
    }

    public static void putInt(Context context, String key, int value) {
        write(context, key, value, TABLE_DEFAULT);
    }

    public static int getWfcOperatorFromDB(Context context) {
        return getInt(context, "WFC_OPERATOR", 0);
    }
}
