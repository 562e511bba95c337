/*
 * Shows a portrait first-run screen with a themed title, a swipeable pager of coach-mark steps and
 * a button that opens MainActivity. All content comes from the DefaultTheme singleton: title text,
 * font and size, button colour, and the array of coach-mark steps with their texts and image
 * references. The inner adapter makes one page per step, inflating a text-and-image layout and
 * loading the step's image through the theme. A CirclePageIndicator follows the pager's position.
 * A Flurry session starts in onStart only when the theme has a key, and is ended in onStop.
 */
package com.galrirex.ibigdan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.DefaultTheme.LJThemeCoachMarksStep;
import com.galrirex.ibigdan.MainActivity;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.util.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;

public class FirstTimeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, because Android refuses feature
		// requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.firsttime_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		final DefaultTheme thm = DefaultTheme.getInstance();
		LinearLayout firsttimeLayout = (LinearLayout) findViewById(R.id.firstTimeLayout);
		firsttimeLayout.setBackgroundResource(R.color.background_color);
		
		final TextView logo = (TextView) findViewById(R.id.firstTimeLogo);
		logo.setCompoundDrawablesWithIntrinsicBounds(DefaultTheme.getLogo(this), null, null, null);
		logo.setTextColor(Color.BLACK);
		logo.setTextSize(thm.LJThemeSplashTitleFontSize);
		
		// A custom typeface is loaded from assets/fonts/<name> only when the theme names one;
		// otherwise the title keeps the TextView's default typeface.
		if (thm.LJThemeSplashTitleFontName != null) {
			final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts" + File.separator + thm.LJThemeSplashTitleFontName);
			logo.setTypeface(typeface);
		}
		
		logo.setText(thm.LJThemeSplashTitle);
		
		ViewPager pager = (ViewPager) findViewById(R.id.firstTimePager);
		// The adapter is attached before the indicator is bound, so the indicator can read the
		// page count from the pager.
		pager.setAdapter(new AwesomePagerAdapter(this));
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.titles);
        indicator.setFillColor(getResources().getColor(R.color.default_btn_text));
        indicator.setViewPager(pager);
        indicator.setPageColor(getResources().getColor(R.color.abs__background_holo_light));
		
		Button firstTimeBtn = (Button) findViewById(R.id.firstTimeBtn);
        // The click starts MainActivity without calling finish(), so this screen stays on the back
        // stack beneath it.
        firstTimeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
			}
		});
        // The theme's button colour must be a string that Color.parseColor accepts, such as
        // "#RRGGBB", or this line throws.
        firstTimeBtn.setTextColor(Color.parseColor(DefaultTheme.getInstance().LJThemeButtonFontColor));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A session is started only when the theme supplies a Flurry key, but onStop ends the
		// session whether or not one was started.
		if (DefaultTheme.getInstance().LJThemeFlurryKey != null) {
			FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Builds one page per coach-mark step and adds it straight into the ViewPager's container; the
	 * returned page view also serves as the page key.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		private Context mContext;
		private int pagesCount = 0;
		private DefaultTheme thm;

		public AwesomePagerAdapter(Context context) {
			mContext = context;
			thm = DefaultTheme.getInstance();
			// The count is read once here, so later changes to the theme's step array do not
			// change the number of pages.
			pagesCount = thm.LJThemeCoachMarksSteps.length;
		}
		
        @Override
        public int getCount() {
                return pagesCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// Inflating with a null parent gives a detached view, which is added to the container
        	// by hand near the end of this method.
        	View layout = LayoutInflater.from(mContext).inflate(R.layout.firsttime_pager, null);
    		TextView ljCoachMarksStepTxt = (TextView) layout.findViewById(R.id.firstTimeTxt);
    		ImageView ljCoachMarksStepImage = (ImageView) layout.findViewById(R.id.firstTimeImg);
    		
    		String stepText = thm.LJThemeCoachMarksSteps[position].getLJCoachMarksStepText();
    		
    		// Finds the longest step text across all steps. Because the test is a strict
    		// greater-than, the first of several equally long texts wins.
    		String longestString = "";
    		for (LJThemeCoachMarksStep step : thm.LJThemeCoachMarksSteps) {
    			if (step.getLJCoachMarksStepText().length() > longestString.length()) {
    				int len = step.getLJCoachMarksStepText().length();
    				longestString = step.getLJCoachMarksStepText();
    			}
    		}
    		
    		// The TextView's own Paint is used, so the measurements match the font and size the
    		// text is drawn with.
    		Paint p = ljCoachMarksStepTxt.getPaint();
    		float width = p.measureText(stepText);

    		Utils.log(width + " - width text");
    		
    		Rect bounds = new Rect();
    		// The bounds of the longest text give the height of one line and its width as a single
    		// unwrapped line, both in pixels.
    		p.getTextBounds(longestString, 0, longestString.length(), bounds);
    		int height = bounds.height();
    		int widthBounds = bounds.width();
    		Utils.log(widthBounds + " - width bounds " + height + " - height bounds");
    		
    		// screen width in pixels minus a 30dp margin
    		int dpWidth = 0;
    		Display display = getWindowManager().getDefaultDisplay();
    		DisplayMetrics outMetrics = new DisplayMetrics ();
    		display.getMetrics(outMetrics);
    		float density  = getResources().getDisplayMetrics().density;
    		// widthPixels / density converts to dp, 30 dp is subtracted, and density converts back
    		// to pixels; for example 1080 px at density 3 gives (360 - 30) * 3 = 990.
    		dpWidth = (int) (density * (outMetrics.widthPixels / density - 30));
    		
    		// Integer division counts the extra lines the longest text needs when wrapped: a 2500
    		// px text on a 990 px width gives 2.
    		int increaseCount = widthBounds / dpWidth;
    		
    		// estimated text block height: wrapped lines plus three spare lines
    		int depth = height * (increaseCount + 3);
    		
    		String imageUrl = thm.LJThemeCoachMarksSteps[position].getLJCoachMarksStepImage();
    		try {
				// If fetchResource throws IOException, the trace is printed and the page is still
				// added, with its text and no image.
				Drawable d = thm.fetchResource(imageUrl, mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d.getIntrinsicHeight() + depth);
				ljCoachMarksStepImage.setImageDrawable(d);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    		ljCoachMarksStepTxt.setTextColor(Color.BLACK);
    		ljCoachMarksStepTxt.setText(stepText);
    		ljCoachMarksStepTxt.setGravity(Gravity.CENTER);
    		// The page is added to the container before it is returned; isViewFromObject then
    		// matches the page view against this returned object by identity.
    		container.addView(layout);
    		return layout;
        }
        
        /**
         * Scales the drawable's intrinsic height so that the image fits the screen width less 30
         * dp and keeps its aspect ratio. For example, a 300x200 image on a 990 px width gives 990
         * * 200 / 300 = 660. Multiplying before dividing keeps integer precision.
         */
        private int calculateHeight(Drawable d) {
        	int dpWidth = 0;
    		Display display = getWindowManager().getDefaultDisplay();
    		DisplayMetrics outMetrics = new DisplayMetrics ();
    		display.getMetrics(outMetrics);
    		float density  = getResources().getDisplayMetrics().density;
    		dpWidth = (int) (density * (outMetrics.widthPixels / density - 30));

    		int imWidth = d.getIntrinsicWidth();
    		int imHeight = d.getIntrinsicHeight();
    		int height = dpWidth * imHeight / imWidth;
    		return height;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	// The cast requires the root of firsttime_pager to be a LinearLayout, or removing a
        	// page throws ClassCastException.
        	container.removeView((LinearLayout) object);
        }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key object.
			return view == object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		/**
		 * Returning null means no adapter state is saved, so restoreState has nothing to restore.
		 */
		@Override
		public Parcelable saveState() { return null; }

		@Override
		public void startUpdate(ViewGroup container) {}

	}
}
