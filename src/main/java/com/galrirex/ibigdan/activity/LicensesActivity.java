/*
 * Lists the third-party libraries the app uses. Clicking a row opens SupportActivity with that
 * library's name and licence text as the "title" and "info" extras. The action bar title comes
 * from the "title" intent extra.
 */
package com.galrirex.ibigdan.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;

public class LicensesActivity extends ThemedSherlockFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setActionBarTitle(getIntent().getStringExtra("title"));

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.licenses_activity);
		
		// Each call binds one row to a title string and a licence text; the Gson row reuses the
		// shared Apache licence text.
		setLicence(R.id.llist_abs, R.string.llist_abs, R.string.lic_abs);
		setLicence(R.id.llist_pullrefresh, R.string.llist_pullrefresh, R.string.lic_pullrefresh);
		setLicence(R.id.llist_gson, R.string.llist_gson, R.string.lic_apache);
		setLicence(R.id.llist_jmustache, R.string.llist_jmustache, R.string.lic_jmustache);
		setLicence(R.id.llist_jsoup, R.string.llist_jsoup, R.string.lic_jsoup);
		setLicence(R.id.llist_uil, R.string.llist_uil, R.string.lic_uil);
		setLicence(R.id.llist_viewpager, R.string.llist_viewpager, R.string.lic_viewpager);
	}
	
	/**
	 * Each view id must refer to a TextView in licenses_activity, or the cast or the listener call
	 * fails. The strings are looked up when the row is clicked, not when the listener is set.
	 */
	private void setLicence(int viewId, final int titleRes, final int infoRes) {
		TextView view = (TextView) findViewById(viewId);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), SupportActivity.class);
				i.putExtra("title", getString(titleRes));
				i.putExtra("info", getString(infoRes));
				startActivity(i);
			}
		});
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
