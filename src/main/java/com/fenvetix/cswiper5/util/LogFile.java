/*
 * Sends library debug output to android.util.Log at debug level: text as given, null as "null",
 * and byte arrays only as their length.
 */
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
     * Logs how many bytes of data the named log got, not the bytes: recorded audio carries the
     * card's data.
     */
    public static void writeLog(String name, byte[] data) {
        Log.d(name, data.length + " bytes");
    }
}
