/*
 * Lists events stored on the device. onActivityCreated builds an adapter marked as downloaded,
 * attaches an inflated empty layout and asks the application for local entries. Database results
 * that arrive while the fragment is registered, between onResume and onPause, refresh the adapter;
 * the API and error callbacks do nothing. The application and adapter sit in static fields, so all
 * instances share them and the latest onActivityCreated replaces them.
 */
package com.galrirex.ibigdan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.adapter.EventModelListAdapter;
import com.galrirex.ibigdan.application.DataChangedCallback;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;
import com.galrirex.ibigdan.widget.ScrolledSherlockListFragment;

public class LocalEventListFragment extends ScrolledSherlockListFragment  implements DataChangedCallback {

	/**
	 * Static and set in onActivityCreated, so requestEntries does nothing until an instance has
	 * reached that point.
	 */
	static LJReaderApplication mApplication;
	private static EventModelListAdapter mAdapter;

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public LocalEventListFragment() {
	}

	// /////////////////////////////////////////////////////
	// Life cycle
	// /////////////////////////////////////////////////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApplication = (LJReaderApplication) getSherlockActivity().getApplication();
		mAdapter = new EventModelListAdapter(getSherlockActivity());
		mAdapter.setDownloaded(true);
		setListAdapter(mAdapter);
		
		ListView listView = getListView();
		// The empty layout is added to the list's parent and passed to setEmptyView, so the
		// ListView itself shows or hides it as the adapter empties or fills.
		View emptyView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.downloaded_empty_layout, null);
		((ViewGroup) listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
		
		// Called after the adapter is installed, so a database answer has an adapter to refresh.
		requestEntries();
	}

	public void requestEntries() {
		if (mApplication!= null) {
			// Asks for 10 local entries; the rows come back through onDbDataRecieved while this
			// fragment is a registered listener.
			mApplication.getLocalEntries(10, null, getSherlockActivity());
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	// /////////////////////////////////////////////////////
	// Fragment methods
	// /////////////////////////////////////////////////////

	@Override
	public void onResume() {
		super.onResume();
		mApplication.addListener(this);
		// Only redraws, and only when Utils.isTimeToUpdateEventList allows; no new load is
		// requested here.
		if (mAdapter != null && Utils.isTimeToUpdateEventList()) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mApplication.removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (getSherlockActivity() != null) {
			EventModel eventModel = (EventModel) getListAdapter().getItem(position);
			Utils.showToast(getString(R.string.toast_item_click)
					+ eventModel.getSubject());
		}
	}

	
	@Override
	public void onDbDataRecieved(boolean entriesChanged) {
		mAdapter.refresh(entriesChanged);
	}

	@Override
	public void onApiDataRecieved(boolean entriesChanged) {
		//nothing
	}

	@Override
	public void onApiErrorDataRecieved() {
		//nothing
	}

	@Override
	public void onDbErrorDataReceived() {
		//nothing
	}

	

}
