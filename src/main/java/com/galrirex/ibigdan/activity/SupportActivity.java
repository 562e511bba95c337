/*
 * Displays a text file from the assets txt folder, chosen by the info intent extra, in a
 * scrollable TextView under the title given by the title extra.
 */
package com.galrirex.ibigdan.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SupportActivity extends ThemedSherlockFragmentActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The title is set before super.onCreate because the base class builds the action bar
		// title while applying its theme during that call.
		super.setActionBarTitle(intent.getStringExtra("title"));
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.support_activity);
		String fileName = intent.getStringExtra("info");
		TextView tVInfo = (TextView) findViewById(R.id.tv_support);
		// Lets the TextView scroll its own text without being placed inside a ScrollView.
		tVInfo.setMovementMethod(new ScrollingMovementMethod());
		String txtContent = readTextFile(fileName);
		tVInfo.setText(txtContent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(DefaultTheme.getInstance().LJThemeFlurryKey != null) {
			FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private String readTextFile(String fileName) {
		InputStream inputStream = null;
		String txtStr = "";
		try {
			inputStream = getAssets().open("txt/" + fileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Copies the asset one byte at a time until read returns -1 at the end of the stream;
			// toString then decodes the bytes with the platform default charset.
			int b = inputStream.read();
			while (b != -1) {
				bos.write(b);
				b = inputStream.read();
			}
			txtStr = bos.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = null;
			} catch (IOException e) {
			}
		}
		return txtStr;

	}

}
