/*
 * Lists the entries of one journal whose name arrives in the "journal" intent extra. The entries
 * are stored in the application's mForeignEntriesList rather than in the activity. They are saved
 * into the instance-state bundle and read back when the activity is recreated. A fresh launch
 * clears that list and asks DataManager for ten events, with this activity as the callback. Each
 * non-empty response is merged into the list, passed through the application's unique method and
 * shown by refreshing the adapter.
 */
package com.galrirex.ibigdan.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Window;
import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.adapter.EventModelForeignListAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ForeignJournalActivity extends ThemedSherlockFragmentActivity implements XMLRPCMethodCallback {
	private ListView mListView;
	private EventModelForeignListAdapter mAdapter;
	private String journal = "";
	LJReaderApplication mApplication;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		journal = getIntent().getStringExtra("journal");
		super.setActionBarTitle(journal);
		// Requested before super.onCreate and setContentView, because window features cannot be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.searchable_activity);

		mListView = (ListView) findViewById(R.id.list);
		mApplication = (LJReaderApplication) getApplication();

		// A recreated activity takes its list from the bundle and makes no request, so the spinner
		// is hidden. A fresh launch clears the shared list so that another journal's entries are
		// not shown.
		if (savedInstanceState != null) {
			mApplication.mForeignEntriesList = (Vector<EventModel>) savedInstanceState.getSerializable("data");
			setSupportProgressBarIndeterminateVisibility(false);
		} else {
			mApplication.mForeignEntriesList.clear();
		}

		mAdapter = new EventModelForeignListAdapter(ForeignJournalActivity.this, journal);
		mListView.setAdapter(mAdapter);

		if (savedInstanceState == null) {
			loadData(journal, null);
		}
	}

	/**
	 * A null fromDate is passed through to DataManager unchanged. When the device is offline, a
	 * toast is shown and no request is made.
	 */
	private void loadData(String journal, String fromDate) {
		if (DataManager.isNetworkAvailable()) {
			setSupportProgressBarIndeterminateVisibility(true);
			DataManager.getEvents(10, fromDate, journal, this);
		} else {
			Utils.showToast(getString(R.string.no_network_connection_toast));
		}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("data", mApplication.mForeignEntriesList);
	}

	@Override
	public void onResponseReceived(Object result, String method) {
		setSupportProgressBarIndeterminateVisibility(false);
		// The subList covers the whole vector and is a view backed by it, so addAll below appends
		// directly to the application's list.
		List<EventModel> currentEntriesList = mApplication.mForeignEntriesList.subList(0, mApplication.mForeignEntriesList.size());
		
		List<EventModel> newEntriesList = Arrays.asList((EventModel[])result);
		List<EventModel> newEntriesListCopy = Arrays.asList((EventModel[])result);
		
		// An empty response leaves both the list and the adapter unchanged.
		if (newEntriesList.size() > 0) {
			currentEntriesList.addAll(newEntriesListCopy);
			// The merged list is passed through unique with false and the journal name, and the
			// result is copied into a new Vector.
			mApplication.mForeignEntriesList = new Vector<EventModel>(mApplication.unique(currentEntriesList, false, journal));
			mAdapter.refresh(true);
		}
	}

	@Override
	public void onResponseReceived(Object result) {
		// Only hides the spinner; results that arrive through this overload are not added to the
		// list.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onErrorReceived(Object error, String method) {
		setSupportProgressBarIndeterminateVisibility(false);
		Utils.showToast(getString(R.string.error_data_recieve));
	}
}
