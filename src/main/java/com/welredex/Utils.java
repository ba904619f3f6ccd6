/*
 * Looks up the raw resource ID whose name is videoName in the calling package; getIdentifier
 * returns 0 when nothing matches.
 */
package com.welredex;

import android.content.Context;

public class Utils {
    public static int getRawResourceId(Context context, String videoName) {
        return context.getResources().getIdentifier("" + videoName, "raw", context.getPackageName());
    }
}
