package com.fenvetix.cswiper5.util;

import android.util.Log;

/**
 * The library's debug log, written through android.util.Log.
 */
public class LogFile {

    public static void writeLog(String tag, String text) {
        Log.d(tag, String.valueOf(text));
    }

    /**
     * Logs data as hex under the name of the log it belongs to.
     */
    public static void writeLog(String name, byte[] data) {
        Log.d(name, StringUtil.byte2HexStr(data));
    }
}
