/*
 * Passes a debug message straight to Android's Log.d under the given tag.
 */
package rego.printlib.printutil;

import android.util.Log;

public class LogOutFile {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
