// Stand-in for Universal Image Loader's log helper (utils.L): only the warning the app calls.
package com.nostra13.universalimageloader.utils;

import android.util.Log;

public final class L {
    private L() {
    }

    public static void w(String message, Object... args) {
        Log.w("ImageLoader", String.format(message, args));
    }
}
