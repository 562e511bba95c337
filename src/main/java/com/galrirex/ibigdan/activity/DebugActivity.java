/*
 * Debug screen that shows the installed version with its build time and lets a tester wipe cached
 * data, switch the journal being read, and toggle a per-journal first-run flag. The journal switch
 * writes the shared static Constants.LJ_JOURNAL, which also names the preferences file the
 * checkbox reads and writes. A switch to a different journal runs clearCache, which empties the
 * application's entry lists, the database, cookies and both image caches. onStart and onStop open
 * and close the analytics session.
 */
package com.galrirex.ibigdan.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DebugActivity extends ThemedSherlockFragmentActivity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setActionBarTitle("Debug");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		TextView tV = (TextView) findViewById(R.id.debug_versionInfo);
		try {
			// The build time comes from the timestamp stored on the classes.dex entry inside the
			// installed APK at ai.sourceDir; any exception from the package lookup, the archive or
			// the entry falls to the catch and shows "Unknown version".
			String version = "Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "; ";
			ApplicationInfo ai;
			ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			zf.close();
			long time = ze.getTime();
			// SimpleDateFormat.getInstance gives a short date-and-time format for the default
			// locale.
			String buildDate = SimpleDateFormat.getInstance().format(new Date(time));
			tV.setText(version + buildDate);
		} catch (Exception e) {
			tV.setText("Unknown version");
			e.printStackTrace();
		}

		findViewById(R.id.btnCleanPostCache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCache();
			}
		});

		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioSetLj);
		findViewById(R.id.btnChgLj).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A journal is written and caches are wiped only when the chosen name differs from
				// the current one, so re-picking the current journal keeps its cached data; with
				// no button checked the id is -1 and no case runs.
				switch (radioGroup.getCheckedRadioButtonId()) {
					case R.id.radioSetRuchp:
						if ( !Constants.LJ_JOURNAL.equals("ru-chp") )
						{
							Constants.LJ_JOURNAL = "ru-chp";
							clearCache();
						}
						break;
					case R.id.radioSetLetidor:
						if ( !Constants.LJ_JOURNAL.equals("sample-journal") )
						{
							Constants.LJ_JOURNAL = "sample-journal";
							clearCache();
						}
						break;
					case R.id.radioSetHorse:
						if ( !Constants.LJ_JOURNAL.equals("sample-journal") )
						{
							Constants.LJ_JOURNAL = "sample-journal";
							clearCache();
						}
						break;
				}
			}
		});

		CheckBox chbxFirstTime = (CheckBox) findViewById(R.id.chbxFirstTime_debug);
		// The preferences file is named after the current journal, so the flag is stored per
		// journal; it is read once here, defaulting to false.
		SharedPreferences sharedPrefs = getSharedPreferences(Constants.LJ_JOURNAL, MODE_PRIVATE);
		chbxFirstTime.setChecked(sharedPrefs.getBoolean("firstTimeExpirience", false));

		chbxFirstTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Constants.LJ_JOURNAL is read again at each change, so the flag goes to whichever
				// journal is current at that moment.
				SharedPreferences sharedPrefs = getSharedPreferences(Constants.LJ_JOURNAL, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("firstTimeExpirience", isChecked);
				// commit writes synchronously.
				editor.commit();
			}
		});

	}

	void clearCache() {

		LJReaderApplication app = (LJReaderApplication) getApplication();
		// Clearing mEntriesList and mLocalEntriesList
		app.mEntriesList.clear();
		app.mLocalEntriesList.clear();
		app.notifyDbDataRecieved(true);

		// Deleting cache info in DB
		DatabaseAdapter.deleteAll(this);

		// Clearing all cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		imageLoader.clearMemoryCache();
		imageLoader.clearDiscCache();
	}

	protected void onStart() {
		super.onStart();
		// if ThemeFlurryKey not null
		if (DefaultTheme.getInstance().LJThemeFlurryKey != null) {
			FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
		}
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
