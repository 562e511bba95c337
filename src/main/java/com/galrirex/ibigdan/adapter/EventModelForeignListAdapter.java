/*
 * Shows the entries of one journal from the application's shared mForeignEntriesList as list rows,
 * and fetches more entries from the server as the user scrolls. The cursor holds the logtime of
 * the last loaded entry. When the last row is bound, getView asks DataManager.getEvents for 10
 * more entries from that cursor, and the activity receives the result through its
 * XMLRPCMethodCallback. refresh(keep) then takes the cursor from the list's new last entry,
 * redraws the rows and can turn paging back on. Rows are recycled through a ViewHolder, and the
 * comments button reads the current position from its tag.
 */
package com.galrirex.ibigdan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.DrawableContainer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.activity.CommentsActivity;
import com.galrirex.ibigdan.activity.EventActivity;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class EventModelForeignListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private boolean keepOnAppending = true;
	/**
	 * Logtime of the last entry in mForeignEntriesList, or null when that list is empty; it is
	 * sent as the cursor with each page request.
	 */
	public String cursor = null;
	private SherlockFragmentActivity mActivity = null;
	LJReaderApplication mApplication;
	DisplayImageOptions options;
	// Image Loader
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The journal whose entries are requested; it is passed unchanged to DataManager.getEvents.
	 */
	private String journal = "";
	
	public void setKeepOnAppending(boolean keepOnAppending) {
		this.keepOnAppending = keepOnAppending;
	}

	public EventModelForeignListAdapter(SherlockFragmentActivity activity, String journal) {
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity = activity;
		mApplication = (LJReaderApplication) mActivity.getApplication();
		// The shared list can already hold entries when the adapter is built, so the cursor starts
		// from its last entry's logtime rather than always from null.
		if (mApplication.mForeignEntriesList.size()!= 0){
			cursor = mApplication.mForeignEntriesList.get(mApplication.mForeignEntriesList.size()-1).getLogtime();
		}
		else cursor = null;
		options = Utils.displayOptions(mActivity);
		this.journal = journal;
	}
	/**
	 * Call after mForeignEntriesList changes. With entries, the cursor moves to the last logtime
	 * and keep decides whether paging resumes. With an empty list, only the cursor is cleared and
	 * the view redrawn, and keepOnAppending stays as it was.
	 */
	public void refresh(boolean keep) {
		Utils.log("EventModelTagListAdapter.refresh()");
		if (mApplication.mForeignEntriesList.size() > 0) {
			cursor = mApplication.mForeignEntriesList.get(mApplication.mForeignEntriesList.size()-1).getLogtime();
			notifyDataSetChanged();
			setKeepOnAppending(keep);
		}
		else {
			cursor = null;
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		// A null list counts as empty, so getItem and getItemId then return null and 0, as they do
		// for out-of-range positions.
		if (mApplication.mForeignEntriesList != null)
			return mApplication.mForeignEntriesList.size();
		else 
			return 0;
	}

	public Object getItem(int position) {
		if (mApplication.mForeignEntriesList != null && position >= 0 && position < getCount())
			return mApplication.mForeignEntriesList.get(position);
		else 
			return null;
	}

	public long getItemId(int position) {
		if (mApplication.mForeignEntriesList != null && position >= 0 && position < getCount())
			return mApplication.mForeignEntriesList.get(position).getItemid();
		else 
			return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;

		// Paging starts only when the last row is bound, and never at position 0, so a list with
		// one entry never pages. With 25 entries, binding position 24 requests 10 more. Nothing is
		// requested while DataManager.updateEntriesLocker is set.
		if (position != 0 && position == (getCount() - 1) && keepOnAppending && !DataManager.updateEntriesLocker) {
			mActivity.setSupportProgressBarIndeterminateVisibility(true);
			// The cast requires the hosting activity to implement XMLRPCMethodCallback; otherwise
			// it throws ClassCastException.
			DataManager.getEvents(10, cursor, journal, (XMLRPCMethodCallback)mActivity);
			
			// Cleared so that rebinding the same last row sends no duplicate request.
			// refresh(keep) turns paging back on.
			keepOnAppending = false;
		}
		ViewHolder holder;
		// The comments listener is attached only once per inflated view and reads the position
		// from the button's tag. The tag set on every bind below is therefore what ties a recycled
		// row to its current entry.
		if(itemView == null) {
			itemView = mInflater.inflate(R.layout.item_location_list, null, false);
			holder = new ViewHolder();
			holder.textView = (TextView) itemView.findViewById(R.id.list_label);
			holder.imageView = (ImageView) itemView.findViewById(R.id.list_image);
			holder.loadingIndicator = (ImageView) itemView.findViewById(R.id.loading_indicator);
			
			holder.btnDownload = (ImageButton) itemView.findViewById(R.id.btn_download);
			holder.btnComments = (Button) itemView.findViewById(R.id.btn_comments);
			holder.btnComments.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, CommentsActivity.class);
					EventModel event = mApplication.mForeignEntriesList.get((Integer)v.getTag());
					intent.putExtra("hideHint",true);
					intent.putExtra("event",event);
					intent.putExtra("postId",event.getDitemid());
					intent.putExtra("dtalkid",-1);
					mActivity.startActivity(intent);
				}
			});
			itemView.setTag(holder);
		}
		else {
			holder = (ViewHolder)itemView.getTag();
		}
		EventModel event = mApplication.mForeignEntriesList.get(position);
		holder.btnComments.setTag(position);
		holder.btnDownload.setTag(position);
		// The button is disabled and gets no listener here, so for these entries it only shows
		// download status.
		holder.btnDownload.setEnabled(false);

//		INDICATE DOWNLOAD STATUS
		try {
			// getLocal 1 shows the downloaded icon, 2 the spinner, and 0 or any other value the
			// download icon. An IOException from the theme is only logged, and the button keeps
			// whatever drawable it had before.
			DrawableContainer drawable = null;
			if (event.getLocal() == 1)
				drawable = DefaultTheme.getInstance().getDownloadedIcon(mActivity);
				else if (event.getLocal() == 0)
					drawable = DefaultTheme.getInstance().getDownloadIcon(mActivity);
					else if (event.getLocal() == 2)	 {
						drawable = DefaultTheme.getInstance().getSpinner(mActivity);
					}
					else
						drawable = DefaultTheme.getInstance().getDownloadIcon(mActivity);
			holder.btnDownload.setImageDrawable(drawable);
			// instanceof is false for null, so a missing drawable is never started.
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).start();
			}
		}
		catch (IOException e) {
			Utils.log(e.getMessage());
		}
		if (event.getThumbnailUrl() != null && !"".equals(event.getThumbnailUrl())) {
			try {
				
				// The spinner goes in the separate loading indicator view while the image loader
				// fills imageView with the thumbnail.
				AnimationDrawable loading;
				loading = DefaultTheme.getInstance().getSpinner(mActivity);
				holder.loadingIndicator.setImageDrawable(loading);
				if (loading instanceof AnimationDrawable) {
					loading.start();
				}
			}
			catch (IOException e) {
				Utils.log(e.getMessage());
			}
			imageLoader.displayImage(event.getThumbnailUrl(), holder.imageView, options);
		}
		else {
			// A load still under way for the recycled row's previous entry must not replace it.
			imageLoader.cancelDisplayTask(holder.imageView);
			try {
				holder.imageView.setImageDrawable(DefaultTheme.getInstance().getDefaultEntryImage(mActivity));
			}
			catch (IOException e) {
				Utils.log(e.getMessage());
			}
		}
		holder.btnComments.setText(String.valueOf(event.getReply_count()));
		holder.textView.setText(event.getSubject());
		// A new listener is created on each bind because the position it captures changes when the
		// view is recycled.
		itemView.setOnClickListener(new OnItemClickListener(position));

		return itemView;
	}
	
	/**
	 * Holds the position from bind time and opens EventActivity with that entry, marked as coming
	 * from a foreign journal.
	 */
	private class OnItemClickListener implements View.OnClickListener {           
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, EventActivity.class);
			intent.putExtra("event",(EventModel)getItem(mPosition));
			intent.putExtra("fromforeignjournal",true);
			mActivity.startActivity(intent);
		}
    }
	/**
	 * Keeps a row's child views in the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	private class ViewHolder {
		public Button btnComments;
		public TextView textView;
		public ImageView imageView;
		public ImageView loadingIndicator;
		public ImageButton btnDownload;

	}
}
