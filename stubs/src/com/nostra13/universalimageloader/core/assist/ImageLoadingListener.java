// Stand-in for Universal Image Loader's old four-method ImageLoadingListener.
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;

/** onLoadingStarted runs on the caller's thread, the others on the main thread. */
public interface ImageLoadingListener {
    void onLoadingStarted();

    void onLoadingFailed(FailReason failReason);

    void onLoadingComplete(Bitmap loadedImage);

    /** The load was dropped by ImageLoader.stop() or its view was given another address. */
    void onLoadingCancelled();
}
