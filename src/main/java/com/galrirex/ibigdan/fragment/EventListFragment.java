/*
 * Shows the event feed in a pull-to-refresh list and keeps an empty view and a loading flag in
 * step with two result streams, one from the database and one from the network API. Loads start
 * from onResume, the pull gesture or the try-again button, all through updateFeed, which asks the
 * application for entries. The application answers through the DataChangedCallback methods while
 * the fragment is registered, between onResume and onPause. Each handler refreshes the adapter and
 * then pairs with the other stream through four flags: the first result records itself, and the
 * second clears that record, settles the empty view and ends mGettingProcess.
 */
package com.galrirex.ibigdan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galrirex.ibigdan.MainActivity;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.adapter.EventModelListAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.application.DataChangedCallback;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;
import com.galrirex.ibigdan.widget.ScrolledSherlockListFragment;

public class EventListFragment extends ScrolledSherlockListFragment implements
		DataChangedCallback {

	private static final String TAG = "ImageGridFragment";
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private EventModelListAdapter mAdapter;
	/**
	 * True until the first resumed load. onSaveInstanceState always writes false, so a recreated
	 * fragment reloads only when Utils.isTimeToUpdateEventList says so.
	 */
	private boolean updateOnResume = true;
	private PullToRefreshListView mPullToRefreshListView;
	LJReaderApplication mApplication;
	private View mEmptyView;

	/**
	 * Pairing flags: each is set by a handler when its stream arrives first and cleared by the
	 * other stream's handler. dbSuccess starts true, so an API result that comes before any
	 * database result is treated as the second of a pair.
	 */
	boolean apiFail = false;
	boolean apiSuccess = false;

	boolean dbError = false;
	boolean dbSuccess = true;

	/**
	 * True from updateFeed until a pair of results is settled; while it is true, onResume keeps
	 * the empty view hidden even if the adapter is empty.
	 */
	private boolean mGettingProcess = false;
	private boolean mKeepOnAppending = true;

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public EventListFragment() {
	}

	// /////////////////////////////////////////////////////
	// Life cycle
	// /////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			updateOnResume = savedInstanceState.getBoolean("updateOnResume",
					true);
			// A static flag shared through DataManager, restored because onSaveInstanceState
			// writes it; it reads false when the key is absent.
			DataManager.loadImages = savedInstanceState
					.getBoolean("loadImages");
		}
		// onCreate runs after the fragment is attached, so the activity is available for this
		// cast.
		mApplication = (LJReaderApplication) getSherlockActivity()
				.getApplication();
		mAdapter = new EventModelListAdapter(getSherlockActivity());
		setListAdapter(mAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("loadImages", DataManager.loadImages);
		outState.putBoolean("updateOnResume", false);
	}

	/**
	 * Installs a freshly built adapter and does nothing while detached; later refresh calls then
	 * go to the new adapter.
	 */
	public void updateAdapter(EventModel[] eventArray) {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			mAdapter = new EventModelListAdapter(activity);
			setListAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks DataManager for 10 events with the indeterminate spinner shown; the API result handlers
	 * hide it again. Offline it only shows a toast.
	 */
	public void requestEntries() {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			if (DataManager.isNetworkAvailable()) {
				activity.setSupportProgressBarIndeterminateVisibility(true);
				DataManager.getEvents(10, null,
						mApplication);
			} else {
				Utils.showToast(getString(R.string.no_network_connection_toast));
			}
		}
	}

	/**
	 * Every reload goes through here: the empty view is hidden and the load marked as running
	 * before the request, so the handlers know a pair of results is awaited.
	 */
	private void updateFeed(int limit) {
		mEmptyView.setVisibility(View.INVISIBLE);
		mGettingProcess = true;
		mApplication.getEntries(limit, null, getSherlockActivity());
	}

	// /////////////////////////////////////////////////////
	// Fragment methods
	// /////////////////////////////////////////////////////

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View content = inflater.inflate(R.layout.eventlist_fragment,
				null);

		// The layout must hold a ListView with android.R.id.list; it is replaced by a
		// PullToRefreshListView at the same child index with the same layout parameters, so its
		// position and size in the parent are kept.
		final ListView lv = (ListView) content.findViewById(android.R.id.list);
		final ViewGroup parent = (ViewGroup) lv.getParent();

		mEmptyView = content.findViewById(R.id.emptyLayout);
		mEmptyView.setVisibility(View.INVISIBLE);
		Button btn_tryAgain = (Button) content.findViewById(R.id.btn_tryAgain);
		btn_tryAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateFeed(10);
			}
		});

		// Remove ListView and add PullToRefreshListView in its place
		int lvIndex = parent.indexOfChild(lv);
		parent.removeViewAt(lvIndex);

		mPullToRefreshListView = onCreatePullToRefreshListView(inflater,
				savedInstanceState);

		parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());
		return content;
	}

	/**
	 * Returns the PullToRefreshListView object from Fragment layout.
	 */
	public final PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}

	/**
	 * Called in onCreateView. Override this to provide a custom
	 * PullToRefreshListView instance.
	 */
	protected PullToRefreshListView onCreatePullToRefreshListView(
			LayoutInflater inflater, Bundle savedInstanceState) {
		PullToRefreshListView plv = new PullToRefreshListView(getActivity());
		plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				updateFeed(10);
				// The cast requires the host to be MainActivity for a pull to work.
				MainActivity activity = ((MainActivity) getActivity());
				activity.closeSearchView();
			}
		});
		return plv;
	}

	@Override
	public void onResume() {
		super.onResume();
		mApplication.addListener(this);
		// No load while DataManager.updateEntriesLocker is set; otherwise it loads on the first
		// resume or when the update interval has passed.
		if (!DataManager.updateEntriesLocker
				&& (updateOnResume || Utils.isTimeToUpdateEventList())) {
			updateFeed(10);
			updateOnResume = false;
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			if (mAdapter.isEmpty() && !mGettingProcess) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				// The position saved in onPause is restored one row further down when positive and
				// as is when zero; a negative value leaves the list alone. For example, a saved 4
				// selects row 5.
				if (DataManager.currentItemEventList > 0) {
					setSelection(DataManager.currentItemEventList + 1);
				} else if (DataManager.currentItemEventList == 0) {
					setSelection(DataManager.currentItemEventList);
				}
			}
		}
		// Registered on each resume, after the list exists, with this fragment as the scroll
		// listener.
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved before unregistering so the next onResume can restore it.
		DataManager.currentItemEventList = getSelectedItemPosition();
		mApplication.removeListener(this);
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			mAdapter.onStop();
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (getSherlockActivity() != null) {
			EventModel eventModel = (EventModel) getListAdapter().getItem(
					position);
			Utils.showToast(getString(R.string.toast_item_click)
					+ eventModel.getSubject());
		}
	}

	public void setKeepOnAppending(boolean keepOnAppending) {
		if (mAdapter != null) {
			mAdapter.setKeepOnAppending(keepOnAppending);
		}
		this.mKeepOnAppending = keepOnAppending;
	}

	@Override
	public void onDbDataRecieved(boolean entriesChanged) {
		Utils.log("EventListFragment.onDbDataRecieved()");
		mAdapter.refresh(entriesChanged);
		if (!mAdapter.isEmpty())
			mEmptyView.setVisibility(View.INVISIBLE);
		if (apiFail) {
			mEmptyView.setVisibility(View.INVISIBLE);
			mGettingProcess = false;
			apiFail = false;
		} else if (apiSuccess) {
			mEmptyView.setVisibility(View.INVISIBLE);
			mGettingProcess = false;
			apiSuccess = false;
		} else
			dbSuccess = true;
	}

	@Override
	public void onApiDataRecieved(boolean entriesChanged) {
		Utils.log("EventListFragment.onApiDataRecieved()");

		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
		mPullToRefreshListView.onRefreshComplete();
		mAdapter.refresh(entriesChanged);

		if (dbError) {
			if (!entriesChanged) {
				mEmptyView.setVisibility(View.VISIBLE);
				mGettingProcess = false;
				dbError = false;
			} else if (entriesChanged) {
				mEmptyView.setVisibility(View.INVISIBLE);
				mGettingProcess = false;
				dbError = false;
			}
		} else if (dbSuccess) {
			mEmptyView.setVisibility(View.INVISIBLE);
			mGettingProcess = false;
			dbSuccess = false;
		} else
			apiSuccess = true;

	}

	@Override
	public void onDbErrorDataReceived() {
		// When offline and resumed, the refresh indicator is stopped and, while the feed has no
		// rows, the empty view shown at once, before the pairing logic runs.
		if (!DataManager.isNetworkAvailable() && isResumed()) {
			mPullToRefreshListView.onRefreshComplete();
			if (mAdapter.isEmpty())
				mEmptyView.setVisibility(View.VISIBLE);
		}
		// If an API failure is waiting, both streams failed and the empty view is shown; if an API
		// success is waiting, it is hidden; otherwise dbError is recorded.
		if (apiFail) {
			mEmptyView.setVisibility(View.VISIBLE);
			mGettingProcess = false;
			apiFail = false;
		} else if (apiSuccess) {
			mEmptyView.setVisibility(View.INVISIBLE);
			mGettingProcess = false;
			apiSuccess = false;
		} else
			dbError = true;
	}

	@Override
	public void onApiErrorDataRecieved() {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
		mPullToRefreshListView.onRefreshComplete();
		// Refreshes as if entries had changed, then pairs with the database result like the other
		// results; the empty view shows while the feed has no rows.
		mAdapter.refresh(true);
		// Either database outcome settles the pair and clears both database flags. For example,
		// after dbError was set and the adapter stayed empty, the empty view becomes visible.
		if (dbError || dbSuccess) {
			mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
			mGettingProcess = false;
			dbError = false;
			dbSuccess = false;
		} else
			apiFail = true;
	}

}
