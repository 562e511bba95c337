/*
 * Shows one image in full screen and lets the user zoom it. A TouchImageView that fills the window
 * is the entire content view, and Universal Image Loader loads the image from the "url" intent
 * extra into it. A Flurry session runs from onStart to onStop, and it starts only when the theme
 * supplies a key.
 */
package com.galrirex.ibigdan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.widget.TouchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageViewerActivity extends Activity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature, the full-screen flags and the theme are all applied before
		// super.onCreate, so they take effect before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTheme(R.style.Theme_Styled_Secondary);
		super.onCreate(savedInstanceState);
		
		TouchImageView image = new TouchImageView(this);
		image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		image.setZoomToOriginalSize(true);
		setContentView(image);
		// The activity must be started with extras that contain "url"; with no extras at all,
		// getExtras() returns null and this line throws.
		String url = getIntent().getExtras().getString("url");
		imageLoader.displayImage(url, image, null, null, true, false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (DefaultTheme.getInstance().LJThemeFlurryKey != null) {
			FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
