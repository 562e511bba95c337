/*
 * A list fragment that scrolls its list smoothly to the top and restarts that scroll until the
 * first visible position is 0 or the user touch-scrolls. scrollToTop sets the scrolling flag and
 * posts the scroll through SmoothScroller. onScrollStateChanged, which runs only if the fragment
 * is set as the list's scroll listener, then clears the flag or calls scrollToTop again.
 */
package com.galrirex.ibigdan.widget;

import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.galrirex.ibigdan.util.AsyncTask;

public class ScrolledSherlockListFragment extends SherlockListFragment implements AbsListView.OnScrollListener {
	
	private boolean scrolling = false;
	
	public void scrollToTop() {
		// Does nothing while the fragment has no activity.
		if (getSherlockActivity()!= null) {
				scrolling = true;
				new SmoothScroller().execute(getListView());
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A touch scroll or reaching position 0 ends the loop; any other state change while still
		// below the top starts another smooth scroll.
		if (scrolling && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || getListView().getFirstVisiblePosition()==0)) {
			scrolling = false;
		} else if (scrolling && getListView().getFirstVisiblePosition()!=0) {
			scrollToTop();
		}
	}

	
	/**
	 * Starts a smooth scroll of the given list to position 0, on the main thread, as views are
	 * touched only there.
	 */
	class SmoothScroller extends AsyncTask<ListView, Void, ListView> {
		@Override
		protected ListView doInBackground(ListView... params) {
			// Does no background work; it only carries the list through to onPostExecute.
			return params[0];
		}
		@Override
		protected void onPostExecute(ListView result) {
			result.smoothScrollToPosition(0);
		}
	}
}
