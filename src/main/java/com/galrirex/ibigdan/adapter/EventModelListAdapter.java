/*
 * Shows one of two shared entry lists from the application object as list rows. When downloaded is
 * set it reads mLocalEntriesList, otherwise mEntriesList, and every read path checks that flag to
 * choose. When the last row is bound, getView asks the application for 10 more entries from the
 * cursor, the last entry's logtime, through getLocalEntries or getEntries, and turns
 * keepOnAppending off. refresh(keep) later takes the cursor from the list's new last entry,
 * redraws the rows and can turn paging back on. onStop halts the shared image loader and clears
 * its memory cache.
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.activity.CommentsActivity;
import com.galrirex.ibigdan.activity.EventActivity;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.application.DownloadClickListener;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class EventModelListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private boolean keepOnAppending = true;
	public void setKeepOnAppending(boolean keepOnAppending) {
		this.keepOnAppending = keepOnAppending;
	}
	/**
	 * Selects which shared list every method reads. Changing it with setDownloaded neither moves
	 * the cursor nor redraws the rows; refresh does both.
	 */
	private boolean downloaded = false;
	/**
	 * Logtime of the last entry in the selected list, or null when that list is empty; it is
	 * passed to the application's fetch methods.
	 */
	public String cursor = null;
	private SherlockFragmentActivity mActivity = null;
	LJReaderApplication mApplication;

	DisplayImageOptions options;
	// Image Loader
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * The cursor starts from the last entry of whichever list downloaded selects, and is null when
	 * that list is empty.
	 */
	public EventModelListAdapter(SherlockFragmentActivity activity) {
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity = activity;
		mApplication = (LJReaderApplication) mActivity.getApplication();
		if (downloaded)
			if (mApplication.mLocalEntriesList.size()!= 0){
				cursor = mApplication.mLocalEntriesList.get(mApplication.mLocalEntriesList.size()-1).getLogtime();
			}
			else cursor = null;
		else
			if (mApplication.mEntriesList.size()!= 0){
				cursor = mApplication.mEntriesList.get(mApplication.mEntriesList.size()-1).getLogtime();
			}
			else cursor = null;
		options = Utils.displayOptions(mActivity);
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	/**
	 * Works the same way for either list. With entries, the cursor moves to the last logtime and
	 * keep decides whether paging resumes. With an empty list, only the cursor is cleared and the
	 * view redrawn, and keepOnAppending stays as it was.
	 */
	public void refresh(boolean keep) {
		Utils.log("EventModelListAdapter.refresh()");
		if (downloaded)
			if (mApplication.mLocalEntriesList.size() > 0) {
				cursor = mApplication.mLocalEntriesList.get(mApplication.mLocalEntriesList.size()-1).getLogtime();
				notifyDataSetChanged();
				setKeepOnAppending(keep);
			}
			else {
				cursor = null;
				notifyDataSetChanged();
			}
		else 
			if (mApplication.mEntriesList.size() > 0) {
				cursor = mApplication.mEntriesList.get(mApplication.mEntriesList.size()-1).getLogtime();
				notifyDataSetChanged();
				setKeepOnAppending(keep);
			}
		else {
			cursor = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * A null list counts as empty, so getItem and getItemId then return null and 0, as they do for
	 * out-of-range positions.
	 */
	public int getCount() {
		if (downloaded) {
			if (mApplication.mLocalEntriesList != null)
				return mApplication.mLocalEntriesList.size();
			else 
				return 0;
		}
		else
		{
			if (mApplication.mEntriesList != null)
				return mApplication.mEntriesList.size();
			else 
				return 0;
		}
	}

	public Object getItem(int position) {
		if (downloaded) {
			if (mApplication.mLocalEntriesList != null && position >= 0 && position < getCount())
				return mApplication.mLocalEntriesList.get(position);
			else 
				return null;
		}
		else {
			if (mApplication.mEntriesList != null && position >= 0 && position < getCount())
				return mApplication.mEntriesList.get(position);
			else 
				return null;
		}
	}

	public long getItemId(int position) {
		if (downloaded) {
			if (mApplication.mLocalEntriesList != null && position >= 0 && position < getCount())
				return mApplication.mLocalEntriesList.get(position).getItemid();
			else 
				return 0;
		}
		else {
			if (mApplication.mEntriesList != null && position >= 0 && position < getCount())
				return mApplication.mEntriesList.get(position).getItemid();
			else 
				return 0;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;

		// Position 0 is excluded, so a list with one entry never pages. With 40 local entries and
		// downloaded set, binding position 39 calls getLocalEntries(10, cursor, mActivity).
		// Nothing is requested while DataManager.updateEntriesLocker is set.
		if (position != 0 && position == (getCount() - 1) && keepOnAppending && !DataManager.updateEntriesLocker) {
			if (downloaded)
				mApplication.getLocalEntries(10,cursor,mActivity);
			else
				mApplication.getEntries(10,cursor,mActivity);
			keepOnAppending = false;
		}
		ViewHolder holder;
		if(itemView == null) {
			itemView = mInflater.inflate(R.layout.item_location_list, null, false);
			holder = new ViewHolder();
			holder.textView = (TextView) itemView.findViewById(R.id.list_label);
			holder.imageView = (ImageView) itemView.findViewById(R.id.list_image);
			holder.loadingIndicator = (ImageView) itemView.findViewById(R.id.loading_indicator);

			holder.btnDownload = (ImageButton) itemView.findViewById(R.id.btn_download);
			holder.btnComments = (Button) itemView.findViewById(R.id.btn_comments);
			// Attached only once per inflated view; the entry comes from the position in the
			// button's tag, which every bind updates.
			holder.btnComments.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Downloaded entries open without a connection. For other entries, a toast is
					// shown instead when DataManager reports no network.
					if (!downloaded && !DataManager.isNetworkAvailable()) {
						Toast.makeText(mActivity, R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
					}
					else {
						Intent intent = new Intent(mActivity, CommentsActivity.class);
						EventModel event;
						if (downloaded)
							event = mApplication.mLocalEntriesList.get((Integer)v.getTag());
						else
							event = mApplication.mEntriesList.get((Integer)v.getTag());
						intent.putExtra("event",event);
						intent.putExtra("postId",event.getDitemid());
						intent.putExtra("dtalkid",-1);
						// The local extra is added only for downloaded entries, and
						// OnItemClickListener adds the same extra when opening EventActivity.
						if (downloaded)
							intent.putExtra("local",true);
						mActivity.startActivity(intent);			
					}
				}
			});			
			itemView.setTag(holder);
		}
		else {
			holder = (ViewHolder)itemView.getTag();
		}
		EventModel event;
		if (downloaded)
			event = mApplication.mLocalEntriesList.get(position);
		else
			event = mApplication.mEntriesList.get(position);
		holder.btnComments.setTag(position);
		holder.btnDownload.setTag(position);

		// A fresh listener is created on each bind and gets the current entry, the downloaded mode
		// and this adapter. Otherwise a recycled row would keep the listener for its previous
		// entry.
		holder.btnDownload.setOnClickListener(new DownloadClickListener(event,mActivity,mApplication,downloaded,false,this));

//		INDICATE DOWNLOAD STATUS
		try {
			// getLocal 1 shows the downloaded icon, 2 the spinner, and 0 or any other value the
			// download icon. An IOException from the theme is only logged, and the button keeps
			// the drawable it had before.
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
		// A null or empty thumbnail URL falls back to the default image and starts no load.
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
		itemView.setOnClickListener(new OnItemClickListener(position));

		return itemView;
	}
	/**
	 * Holds the position from bind time and opens EventActivity with that entry, adding the local
	 * extra when downloaded is set.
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
			if (downloaded)
				intent.putExtra("local",true);
			mActivity.startActivity(intent);
		}
    }
	/**
	 * Keeps a row's child views in the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	private static class ViewHolder {
		public Button btnComments;
		public TextView textView;
		public ImageView imageView;
		public ImageView loadingIndicator;
		public ImageButton btnDownload;

	}
	/**
	 * ImageLoader.getInstance returns one shared instance, so stopping it and clearing its memory
	 * cache here also affects every other user of the loader, including the foreign journal
	 * adapter.
	 */
	public void onStop(){
		if (imageLoader != null) {
			imageLoader.stop();
			imageLoader.clearMemoryCache();
		}
	}
}
