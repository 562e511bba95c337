/*
 * Declares a single no-argument callback, onAppend.
 */
package com.galrirex.ibigdan.adapter;

public interface OnAppendListener {
    void onAppend();
}
