/*
 * Shows the app-wide list of online entries for one tag as rows with a title, a thumbnail, a
 * download button and a comment count, and asks for more entries when the last row is drawn. The
 * entries live in LJReaderApplication.mOnlineTagEntriesList, so the adapter keeps no list of its
 * own. After that list changes, the caller calls refresh, which sets the cursor to the new size
 * and redraws. The activity passed in must implement XMLRPCMethodCallback, since getView casts it
 * to that type when it requests a page.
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
import com.galrirex.ibigdan.application.DownloadClickListener;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class EventModelTagListAdapter extends BaseAdapter {

	private String tag = "";

	private LayoutInflater mInflater;

	/**
	 * Decides whether drawing the last row may send a request. It is cleared after each request so
	 * that the request goes out only once, and is turned back on through setKeepOnAppending or
	 * refresh(keep).
	 */
	private boolean keepOnAppending = true;

	/**
	 * Handed to every row's DownloadClickListener when the row is bound.
	 */
	private boolean downloaded = false;

	/**
	 * Holds the number of entries already loaded, as a string, or null when there are none. For
	 * example, 20 loaded entries give "20", which is sent with the next getEventsByTag call.
	 */
	public String cursor = null;

	private SherlockFragmentActivity mActivity = null;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	LJReaderApplication mApplication;

	public void setKeepOnAppending(boolean keepOnAppending) {
		this.keepOnAppending = keepOnAppending;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public EventModelTagListAdapter(SherlockFragmentActivity mActivity,
			String tag) {
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mActivity = mActivity;

		mApplication = (LJReaderApplication) this.mActivity.getApplication();

		// The list is shared with the application, so a new adapter continues after the entries it
		// already holds rather than starting over.
		if (mApplication.mOnlineTagEntriesList.size() != 0) {
			cursor = Integer.toString(mApplication.mOnlineTagEntriesList.size());
		} else{
			cursor = null;
		}

		options = Utils.displayOptions(mActivity);
		
		this.tag = tag;
	}

	/**
	 * With entries present, the cursor becomes the list size and keep decides whether appending
	 * resumes. With an empty list, the cursor goes back to null and keepOnAppending is left as it
	 * was.
	 */
	public void refresh(boolean keep) {
		Utils.log("EventModelTagListAdapter.refresh()");
		if (mApplication.mOnlineTagEntriesList.size() > 0) {
			cursor = Integer.toString(mApplication.mOnlineTagEntriesList.size());
			this.notifyDataSetChanged();
			setKeepOnAppending(keep);
		} else{
			cursor = null;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mApplication.mOnlineTagEntriesList != null ? mApplication.mOnlineTagEntriesList
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mApplication.mOnlineTagEntriesList != null
				&& position >= 0
				&& position < getCount() ? mApplication.mOnlineTagEntriesList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the entry's itemid, or 0 for a position outside the list.
		return mApplication.mOnlineTagEntriesList != null
				&& position >= 0
				&& position < getCount() ? mApplication.mOnlineTagEntriesList
				.get(position).getItemid() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reaching the last row loads the next page of entries for this tag
		if (position != 0
				&& position == (getCount() - 1)
				&& keepOnAppending){ 
			// The check position != 0 means a list of one row never asks for more. While
			// DataManager.updateEntriesLocker is set, no request is sent and keepOnAppending stays
			// true, so a later redraw of the last row tries again.
			if(DataManager.updateEntriesLocker == false){
				mActivity.setSupportProgressBarIndeterminateVisibility(true);
				DataManager.getEventsByTag(10, cursor, tag, (XMLRPCMethodCallback) mActivity);
				keepOnAppending = false;
			}
		}
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_location_list, null,
					false);
			holder = new ViewHolder();

			holder.textView = (TextView) convertView
					.findViewById(R.id.list_label);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.list_image);
            holder.loadingIndicator = (ImageView) convertView.findViewById(R.id.loading_indicator);
			holder.btnDownload = (ImageButton) convertView
					.findViewById(R.id.btn_download);
			holder.btnComments = (Button) convertView.findViewById(R.id.btn_comments);
			// This listener is attached only once, when the row view is created. It reads the
			// position from the button's tag, which is reset on every bind, so a recycled view
			// opens its current entry.
			holder.btnComments.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent commentsIntent = new Intent(mActivity,
							CommentsActivity.class);
					EventModel event = mApplication.mOnlineTagEntriesList
							.get((Integer) v.getTag());
					commentsIntent.putExtra("event", event);
					commentsIntent.putExtra("postId", event.getDitemid());
					commentsIntent.putExtra("dtalkid", -1);
					mActivity.startActivity(commentsIntent);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final EventModel item = mApplication.mOnlineTagEntriesList.get(position);

		holder.btnComments.setTag(position);
		holder.btnDownload.setTag(position);
		
		// The listener is rebuilt on every bind because it holds this row's item and the current
		// downloaded flag.
		holder.btnDownload
				.setOnClickListener(new DownloadClickListener(item,
						mActivity, mApplication, downloaded, true, this));

		try {
			DrawableContainer icon;
			
			// A local value of 1 shows the downloaded icon and 2 shows the spinner. A value of 0,
			// or any other value, shows the download icon. Animated icons are started so that the
			// spinner turns.
			if(item.getLocal() == 1){
				icon = DefaultTheme.getInstance().getDownloadedIcon(mActivity);
			} else if(item.getLocal() == 0){
				icon =  DefaultTheme.getInstance().getDownloadIcon(mActivity);
			} else if(item.getLocal() == 2){
				icon = DefaultTheme.getInstance().getSpinner(mActivity);
			} else {
				icon =  DefaultTheme.getInstance().getDownloadIcon(mActivity);
			}
			holder.btnDownload.setImageDrawable(icon);
			if (icon instanceof AnimationDrawable) {
				((AnimationDrawable) icon).start();
			}
		} catch (IOException e1) {
			Utils.log(e1.getMessage());
		}

		// A null or empty thumbnail URL falls through to the default entry image.
		if (item.getThumbnailUrl() != null
				&& !"".equals(item.getThumbnailUrl())) {
			try {
				// The animated spinner is placed in the loading indicator before ImageLoader
				// starts fetching the thumbnail.
				AnimationDrawable d = DefaultTheme.getInstance().getSpinner(mActivity);

				holder.loadingIndicator.setImageDrawable(d);
				if (d instanceof AnimationDrawable) {
					d.start();
				}
			} catch (IOException e) {
				Utils.log(e.getMessage());
			}

			imageLoader.displayImage(item.getThumbnailUrl(), holder.imageView, options);
		} else {
			// A load still under way for the recycled row's previous entry must not replace it.
			imageLoader.cancelDisplayTask(holder.imageView);
			try {
				holder.imageView.setImageDrawable(DefaultTheme.getInstance().getDefaultEntryImage(mActivity));
			} catch (IOException e) {
				Utils.log(e.getMessage());
			}
		}

		holder.btnComments.setText(String.valueOf(item.getReply_count()));
		holder.textView.setText(item.getSubject());
		// A new listener is made on every bind so that it holds the row's current position.
		convertView.setOnClickListener(new OnItemClickListener(position));
		return convertView;
	}

	/**
	 * Opens EventActivity with the entry and with fromtag set to true. The entry is looked up
	 * through getItem when the row is clicked, not when it was bound.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			Intent detailEvent = new Intent(mActivity, EventActivity.class);
			EventModel event = (EventModel) EventModelTagListAdapter.this
					.getItem(mPosition);
			detailEvent.putExtra("event", event);
			detailEvent.putExtra("fromtag", true);
			mActivity.startActivity(detailEvent);
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public ImageView loadingIndicator;
		public ImageView imageView;
		public ImageButton btnDownload;
		public TextView textView;
		public Button btnComments;
	}
}
