/*
 * Shows journal entries found by a tag passed in the QUERY intent extra, running the database
 * search off the UI thread. Both onCreate and onNewIntent hand the extra to SearchTask, whose
 * result replaces the application's shared entry list and then calls notifyDbDataRecieved. The
 * list held before this screen opened is saved in onCreate and put back in onDestroy.
 * DataManager.updateEntriesLocker is set while the screen is resumed and cleared on destroy.
 */
package com.galrirex.ibigdan.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.adapter.EventModelListAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.EventModel;

import java.util.List;
import java.util.Vector;

public class SearchableActivity extends ThemedSherlockFragmentActivity {
	private ListView mListView;
	private EventModelListAdapter mAdapter;
	/**
	 * Intent extra key for the tag to search for; the same value also becomes the action bar
	 * title.
	 */
	public final static String QUERY = "findByTag";
	/**
	 * The application's entry list as it was when this screen was created; it is restored in
	 * onDestroy because SearchTask overwrites the shared list.
	 */
	private Vector<EventModel> mEntriesListBackup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The title is stored before super.onCreate because the base class reads it while applying
		// the theme during that call.
		super.setActionBarTitle(intent.getStringExtra(QUERY));
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mEntriesListBackup =((LJReaderApplication)getApplication()).mEntriesList;

		setContentView(R.layout.searchable_activity);
		
		mListView = (ListView) findViewById(R.id.list);
		doSearchByTags(intent);
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		doSearchByTags(intent);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DataManager.updateEntriesLocker = false;
		((LJReaderApplication)getApplication()).mEntriesList = mEntriesListBackup;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is set on every resume and cleared only in onDestroy, so a pause alone leaves it
		// set.
		DataManager.updateEntriesLocker = true;
	}

	public void updateAdapter(EventModel[] entriesList) {
		// Each call replaces the list's adapter with a new one that is set not to keep appending.
		mAdapter = new EventModelListAdapter(this);
		mAdapter.setKeepOnAppending(false);

		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}


	private void doSearchByTags(Intent intent) {
		final String query = intent.getStringExtra(QUERY);
		new SearchTask().execute((LJReaderApplication)getApplication(), query);
	}

	/**
	 * Takes the application as params[0] and the tag as params[1]. The search runs on a background
	 * thread, and its result is applied on the UI thread in onPostExecute.
	 */
	public class SearchTask extends AsyncTask<Object, Void, List<EventModel>>{
		private LJReaderApplication mApplication;
		@Override
		protected List<EventModel> doInBackground(Object... params) {
			mApplication = (LJReaderApplication)params[0];
			String tag = (String)params[1];
			return DatabaseAdapter.searchEntriesByTag(DataManager.context, tag);
		}

		@Override
		protected synchronized void onPostExecute(List<EventModel> result) {
			if(result.size() != 0){
			// For a non-empty result, the shared list becomes a new Vector built from
			// mApplication.unique(result) and the adapter is rebuilt. An empty result still
			// replaces the list, with an empty Vector, and still notifies.
			mApplication.mEntriesList = new Vector<EventModel>(mApplication.unique(result));
			updateAdapter(result.toArray(new EventModel[0]));
			mApplication.notifyDbDataRecieved(true);
			}else{
				mApplication.mEntriesList = new Vector<EventModel>();
				mApplication.notifyDbDataRecieved(true);
			}
		}
	}
	
}
