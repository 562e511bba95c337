/*
 * Shows the splash screen, loads the theme and the saved access token, then opens the first-run
 * screen or the main screen. onCreate records the screen density, starts DownloadZip to read the
 * theme JSON into the DefaultTheme singleton, and schedules splashClose after SPLASH_DELAY.
 * splashClose needs two calls, one from the timer and one when the theme load finishes, so the
 * next screen opens only after both the delay and the load have ended, whichever comes last.
 * onCreate also restores DataManager's access token from preferences and sets DataManager.context.
 */
package com.galrirex.ibigdan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.MainActivity;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.scribe.model.Token;

public class SplashActivity extends Activity {
	private File sdcard;
	/**
	 * The first splashClose call sets this; the second call finds it set and launches the next
	 * screen.
	 */
	boolean startActivity = false;
	final int SPLASH_DELAY = 1000; // milliseconds
	Timer timer = new Timer();
	TextView footer;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Density is stored globally in Constants.DENSITY before the layout is inflated.
		Constants.DENSITY = metrics.density;
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_activity);

		try {
			ImageView bg = (ImageView) findViewById(R.id.bg_splash);
			bg.setImageResource(R.drawable.bg_splash);
			TextView text = (TextView) findViewById(R.id.com_splash);
			// Hides the text and, with zero-size layout params, also removes the space it would
			// take in the LinearLayout.
			text.setVisibility(View.INVISIBLE);
			text.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			ProgressBar bar = (ProgressBar) findViewById(R.id.bar_splash);
		} catch (Exception e) {
			e.printStackTrace();
		}

		new DownloadZip().execute("Download theme");
		TimerTask task = new TimerTask() {
			public void run() {
				splashClose();
			}
		};

		// The timer runs its task on its own thread, so this call can coincide with DownloadZip's
		// onPostExecute on the UI thread.
		timer.schedule(task, SPLASH_DELAY);

		// The token is restored only when none is in memory. The preference holds it as JSON, and
		// setService is called only once a token has been decoded.
		if (DataManager.accessToken == null) {
			SharedPreferences sharedPreferences = getApplicationContext()
					.getSharedPreferences(Constants.LJ_JOURNAL,
							Context.MODE_PRIVATE);
			String accessTokenStr = sharedPreferences.getString("accessToken",
					null);
			Gson gson = new Gson();
			DataManager.accessToken = gson.fromJson(accessTokenStr, Token.class);
			if(DataManager.accessToken != null){
				DataManager.setService();
			}
		}
		DataManager.context = getApplicationContext();
	}

	/**
	 * Synchronized because the timer thread and the UI thread both call it. For example, if the
	 * theme loads at 300 ms, that call only sets the flag, and the timer call at 1000 ms starts
	 * the next activity.
	 */
	private synchronized void splashClose() {
		if (startActivity == false) {
			startActivity = true;
		} else {
			if(DefaultTheme.getInstance().LJThemeFlurryKey != null) {
				FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
			}
			SharedPreferences sharedPreferences = getApplicationContext()
					.getSharedPreferences(Constants.LJ_JOURNAL,
							Context.MODE_PRIVATE);
			// The preference defaults to true, so the very first run goes to FirstTimeActivity and
			// writes false; later runs go to MainActivity.
			if (sharedPreferences.getBoolean("firstTimeExpirience", true)){
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("firstTimeExpirience", false);
				editor.commit();
				startActivity(new Intent(getApplicationContext(),
						FirstTimeActivity.class));
			}else{
				startActivity(new Intent(getApplicationContext(),
					MainActivity.class));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// If the activity stops before the delay ends, the timer's splashClose call never runs; the
		// manifest's noHistory finishes the stopped splash, so a return starts a new one.
		timer.cancel();
		FlurryAgent.onEndSession(this);
	}

	class DownloadZip extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				File main = new File(Constants.PATH
						+ "/unzipped/JSON/main.json");
				BufferedReader in;
				// A theme JSON unpacked under Constants.PATH takes precedence over the bundled
				// asset main.json.
				if (!main.exists()) {
					InputStream is = getApplicationContext().getAssets().open(
							"main.json");
					InputStreamReader isr = new InputStreamReader(is);
					in = new BufferedReader(isr);
				} else {
					in = new BufferedReader(new FileReader(main));
				}

				Gson gson = new Gson();
				DefaultTheme loadedTheme = gson.fromJson(in, DefaultTheme.class);
				// The singleton is not replaced here; copyProperties receives both the parsed
				// theme and the instance from getInstance.
				DefaultTheme.copyProperties(loadedTheme,
						DefaultTheme.getInstance());
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			splashClose();
		}
	}
}
