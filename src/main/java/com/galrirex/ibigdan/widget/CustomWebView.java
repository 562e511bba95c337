/*
 * A WebView that reports once when it is scrolled to the bottom of its content. onScrollChanged
 * compares the scaled content height with view height plus scroll offset; on an exact match, it
 * clears keepOnAppending and calls the append listener. The flag stays false until
 * setKeepOnAppending(true) re-arms it, so further bottom hits are ignored until then.
 */
package com.galrirex.ibigdan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.galrirex.ibigdan.adapter.OnAppendListener;
import com.galrirex.ibigdan.util.Utils;

public class CustomWebView extends WebView {
	private boolean keepOnAppending = true;

	public boolean isKeepOnAppending() {
		return keepOnAppending;
	}

	public void setKeepOnAppending(boolean keepOnAppending) {
		this.keepOnAppending = keepOnAppending;
	}

	Context mContext;
	OnAppendListener listener;

	public CustomWebView(Context context) {
		super(context);
		mContext = context;
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * This constructor leaves mContext null.
	 */
	public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr,
			boolean privateBrowsing) {
		super(context, attrs, defStyleAttr, privateBrowsing);
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Content height is scaled and floored before the exact comparison, e.g. content 1000 at
		// scale 1.5 gives 1500, so with a height of 800 only scrollY 700 fires; stopping one pixel
		// short or past does not.
		if ((int) Math.floor(getContentHeight() * getScale())
				- (getHeight() + getScrollY()) == 0) {
			if (keepOnAppending) {
				keepOnAppending = false;
				// A listener must be set first, or reaching the bottom throws
				// NullPointerException.
				listener.onAppend();
				Utils.log("CustomWebView: Bottom has been reached");
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void setOnAppendListener(OnAppendListener listener) {
		this.listener = listener;
	}
}
