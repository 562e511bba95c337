// Stand-in for Universal Image Loader's FailReason: why a load failed.
package com.nostra13.universalimageloader.core.assist;

public enum FailReason {
    /** The image could not be fetched or stored. */
    IO_ERROR,
    /** The fetched file is not an image BitmapFactory can read. */
    DECODING_ERROR
}
