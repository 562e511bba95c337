/*
 * Base activity that styles the action bar from the DefaultTheme singleton. onCreate sets a theme
 * before super.onCreate, and that makes the framework call onApplyThemeResource. There the bar
 * gets its background and logo, plus a custom title view built from the stored title unless
 * setOverwriteCustomView was called. Subclasses must therefore call setActionBarTitle and
 * setOverwriteCustomView before super.onCreate for either to take effect. Selecting the home item
 * finishes the activity.
 */
package com.galrirex.ibigdan.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;

import java.io.File;

public class ThemedSherlockFragmentActivity extends SherlockFragmentActivity {
	/**
	 * Defaults to empty, so the custom title view shows no text when no title was set.
	 */
	private String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled_Secondary);
		super.onCreate(savedInstanceState);
	}

	private Boolean isOverwriteCustomView = false;

	protected void setOverwriteCustomView() {
		this.isOverwriteCustomView = true;
	}

	protected void setActionBarTitle(String title) {
		this.title = title;
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);

		DefaultTheme defaultTheme = DefaultTheme.getInstance();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Hides the built-in title, which the inflated custom view replaces.
			actionBar.setDisplayShowTitleEnabled(false); // to remove default
			// title
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);

			// The theme's colour strings must be in a format Color.parseColor accepts, such as
			// #RRGGBB; otherwise it throws IllegalArgumentException.
			if (defaultTheme.LJThemeNavBarBackgroundUseGradient == true) {
				int[] colors = new int[2];
				colors[0] = Color
						.parseColor(defaultTheme.LJThemeNavBarBackgroundStartGradientColor);
				colors[1] = Color
						.parseColor(defaultTheme.LJThemeNavBarBackgroundEndGradientColor);
				// BOTTOM_TOP puts the start colour at the bottom edge and the end colour at the
				// top.
				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
				actionBar.setBackgroundDrawable(gradientDrawable);
			} else {
				ColorDrawable drawable = new ColorDrawable(
						Color.parseColor(defaultTheme.LJThemeNavBarBackgroundColor));
				actionBar.setBackgroundDrawable(drawable);
			}
			
			actionBar.setLogo(DefaultTheme.getLogo(this));

			// Subclasses that called setOverwriteCustomView before this runs keep their own custom
			// view.
			if (!isOverwriteCustomView) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View titleView = layoutInflater.inflate(
						R.layout.titleview_actionbar, null);
				// change the title text parameters
				TextView tv = (TextView) titleView.findViewById(R.id.title);
				tv.setTextColor(Color.parseColor(defaultTheme.LJThemeNavBarFontColor));
				tv.setTextSize(defaultTheme.LJThemeNavBarFontSize);
				// The font name is looked up as assets/fonts/<name>; when no name is set, the
				// layout's default typeface stays.
				if (defaultTheme.LJThemeNavBarFontName != null) {
					Typeface tf = Typeface.createFromAsset(this.getAssets(),
							"fonts" + File.separator + defaultTheme.LJThemeNavBarFontName);
					tv.setTypeface(tf);
				}
				tv.setText(title);
				// assign the view to the actionbar
				actionBar.setCustomView(titleView);
			}
			this.invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Home finishes the activity and returns false; every other item is passed to the
			// superclass.
			result = false;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
