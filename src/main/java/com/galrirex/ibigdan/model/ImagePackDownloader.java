/*
 * Downloads, as a background task, the images that a downloadable item lists, then swaps the
 * item's image links for local file URIs once all loads have ended. doInBackground reads the
 * application, context, item and flags from its params. It asks the item for a map whose keys are
 * passed to the image loader, and starts one load per key, setting a shared counter to the map
 * size. Each load callback, whether the load fails, completes or is cancelled, decrements that
 * counter, and the callback that brings it to zero runs checkIfPackIsDownloaded; for an empty map,
 * onPostExecute runs the check instead. The check rewrites the map values to cached file paths and
 * hands the map back to the item. When the item accepts it, the check notifies the listener and,
 * for an EventModel, updates the stored entry.
 */
package com.galrirex.ibigdan.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.galrirex.ibigdan.application.DownloadClickListener;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.util.AsyncTask;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ImagePackDownloader extends AsyncTask<Object, Void, List<EventModel>> {

	protected DownloadClickListener listener;
	protected Map<String, String> imagesMap;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Passed to every load and to the disc-cache lookup, and decides whether a finished EventModel
	 * is marked 1 or -1.
	 */
	private boolean isLocal = false;	
	private boolean isFromTags = false;
	/**
	 * Number of image loads not yet ended; reaching zero triggers the pack check.
	 */
	private int runningThreads = 0;
	private Context mContext;
	private LJReaderApplication mApplication;
	private IDownloadable mDownloadable;

	public void setDownloadFinishListener(DownloadClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected List<EventModel> doInBackground(Object... params) {
		
		// Params are positional: application, context, item, local flag, and an optional fifth
		// tags flag; a missing fourth element or a wrong type throws before any load starts.
		mApplication = (LJReaderApplication) params[0];
		mContext = (Context) params[1];
		mDownloadable = (IDownloadable) params[2];
		isLocal = (Boolean) params[3];
		if(params.length>4)
			isFromTags  = (Boolean) params[4];
		options = Utils.displayOptions();
		imagesMap = mDownloadable.fetchImagesToDownload();
		Iterator<Entry<String, String>> iterator = imagesMap.entrySet().iterator();
		// Set before the first load starts so that a callback arriving early cannot take the count
		// to zero while later keys are still unsent.
		runningThreads = imagesMap.size();
		if (runningThreads!=0) {
			while (iterator.hasNext()) {
				Entry<String, String> mapEntry = iterator.next();
				// Only the key is used here; the value is overwritten later with the local path.
				imageLoader.loadImage(mContext, mapEntry.getKey(), null, options,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted() {
							}

							@Override
							public void onLoadingFailed(FailReason reason) {
								runningThreads--;
								if (runningThreads == 0)
									checkIfPackIsDownloaded();
							}

							@Override
							public void onLoadingComplete(Bitmap bitmap) {
								runningThreads--;
								if (runningThreads == 0)
									checkIfPackIsDownloaded();
							}

							@Override
							public void onLoadingCancelled() {
								runningThreads--;
								if (runningThreads == 0)
									checkIfPackIsDownloaded();
							}
						}, isLocal);
			}
		}
		// Results go out through the listener and updateEntries.
		return null;
	}

	private void checkIfPackIsDownloaded() {
		File file;
		Set<Entry<String, String>> entrySet = imagesMap.entrySet();
		for (Entry<String, String> e:entrySet) {
			file = imageLoader.getDiscCache().get(e.getKey(),isLocal);
			// Putting an existing key only changes its value, so writing during the entry-set loop
			// is not a structural change and does not break the iteration.
			imagesMap.put(e.getKey(), "file://"+file.getAbsolutePath());
		}
		// Only a true result from the item leads to any notification or store update, and item
		// types other than the two checked get nothing further.
		if (mDownloadable.replaceImagesWithLocal(imagesMap)) {
			if(mDownloadable instanceof EventModel) {
				EventModel eventModel = (EventModel)mDownloadable;
				if(isLocal) 
					eventModel.setLocal(1); 
				else  
					eventModel.setLocal(-1);
				// The listener is told before the application stores this single-entry list.
				EventModel[] listToUpdate = {eventModel};
				if (listener != null)
					listener.onFinishDownloadImages(mDownloadable);
				mApplication.updateEntries(Arrays.asList(listToUpdate),null,isLocal,isFromTags);
			} else if (mDownloadable instanceof CommentsListModel) {
				if (listener != null)
					listener.onFinishDownloadImages(mDownloadable);
			}
				
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(List<EventModel> result) {
		super.onPostExecute(result);
		// An empty map starts no loads, so the check runs here, on the main thread like the
		// loads' callbacks.
		if (imagesMap.isEmpty())
			checkIfPackIsDownloaded();
	}
	
	
}
