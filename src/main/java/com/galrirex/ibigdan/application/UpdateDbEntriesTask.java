/*
 * Writes a batch of loaded entries into the database in doInBackground, one
 * DatabaseAdapter.addEntry call per model, then in onPostExecute notifies the application when the
 * caller asked for it. The four params must come in fixed order: the LJReaderApplication, the List
 * of EventModel, needInvalidate and isFromTags. doInBackground always returns null.
 */
package com.galrirex.ibigdan.application;

import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.AsyncTask;
import com.galrirex.ibigdan.util.Utils;

import java.util.List;

public class UpdateDbEntriesTask extends AsyncTask<Object, Void, List<EventModel>>{
	private boolean needInvalidate;
	private boolean isFromTags;
	private LJReaderApplication mApplication;

	protected List<EventModel> doInBackground(Object... params) {
		mApplication = (LJReaderApplication)params[0];
		List<EventModel> entriesLoaded = (List<EventModel>)params[1];
		// A null Boolean here throws NullPointerException on unboxing, and a value of the wrong
		// type throws ClassCastException.
		needInvalidate = (Boolean)params[2];
		isFromTags = (Boolean)params[3];
		
		for (EventModel model : entriesLoaded){
			DatabaseAdapter.addEntry(mApplication.getApplicationContext(), model, isFromTags);
			Utils.log("UpdateDbEntriesTask " + model.hashCode()+ " needInvalidate = " +String.valueOf(needInvalidate));				
		}
		return null;
	}

	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	protected void onPostExecute(List<EventModel> result) {
		super.onPostExecute(result);
		if (needInvalidate){
			mApplication.notifyDbDataRecieved(true);
		}
	}
}
