/*
 * Lists entries that carry the tag given in the "tag" intent extra. The entries are stored in the
 * application's mOnlineTagEntriesList, which is saved into the instance-state bundle and read back
 * when the activity is recreated. A fresh launch clears that list and asks DataManager for ten
 * tagged events, with this activity as the callback. Each non-empty response is handed to
 * UpdateDbEntriesTask and is also merged into the list. The merged list is passed through the
 * application's unique method and the adapter is refreshed.
 */
package com.galrirex.ibigdan.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Window;
import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.adapter.EventModelTagListAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.application.UpdateDbEntriesTask;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class OnlineTagActivity extends ThemedSherlockFragmentActivity implements XMLRPCMethodCallback {
	private ListView mListView;
	private EventModelTagListAdapter mAdapter;
	private String tag = "";
	LJReaderApplication mApplication;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		tag = getIntent().getStringExtra("tag");
		super.setActionBarTitle(tag);
		// Requested before super.onCreate and setContentView, because window features cannot be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.searchable_activity);
		
		mListView = (ListView) findViewById(R.id.list);
		mApplication = (LJReaderApplication) getApplication();
		
		// A recreated activity takes its list from the bundle and makes no request, so the spinner
		// is hidden. A fresh launch clears the shared list so that results from an earlier tag are
		// not shown.
		if (savedInstanceState != null) {
			mApplication.mOnlineTagEntriesList = (Vector<EventModel>) savedInstanceState.getSerializable("data");
			setSupportProgressBarIndeterminateVisibility(false);
		} else {
			mApplication.mOnlineTagEntriesList.clear();
		}
		
		mAdapter = new EventModelTagListAdapter(OnlineTagActivity.this, tag);
		mListView.setAdapter(mAdapter);
		
		if (savedInstanceState == null) {
			loadData(tag, null);
		}
	}
	
	/**
	 * A null fromDate is passed through to DataManager unchanged. When the device is offline, a
	 * toast is shown and no request is made.
	 */
	private void loadData(String tag, String fromDate) {
		if (DataManager.isNetworkAvailable()) {
			setSupportProgressBarIndeterminateVisibility(true);
			DataManager.getEventsByTag(10, fromDate, tag, this);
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
        outState.putSerializable("data", mApplication.mOnlineTagEntriesList);
	}

	@Override
	public void onResponseReceived(Object result, String method) {
			setSupportProgressBarIndeterminateVisibility(false);
			// The subList covers the whole vector and is a view backed by it, so addAll below
			// appends directly to the application's list.
			List<EventModel> currentEntriesList = mApplication.mOnlineTagEntriesList.subList(0, mApplication.mOnlineTagEntriesList.size());
			
			List<EventModel> newEntriesList = Arrays.asList((EventModel[])result);
			List<EventModel> newEntriesListCopy = Arrays.asList((EventModel[])result);
			
			// An empty response starts no database task and leaves the list and the adapter
			// unchanged.
			if (newEntriesList.size() > 0) {
				// The new entries are handed to UpdateDbEntriesTask with the flags false and true
				// before they are merged into the in-memory list.
				new UpdateDbEntriesTask().execute(mApplication, newEntriesList, false, true);
				currentEntriesList.addAll(newEntriesListCopy);
				// The merged list is passed through unique with true and a null journal, unlike
				// the journal screen, and the result is copied into a new Vector.
				mApplication.mOnlineTagEntriesList = new Vector<EventModel>(mApplication.unique(currentEntriesList, true, null));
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
