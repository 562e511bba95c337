/*
 * Reads entries from the local database in the background, then in onPostExecute merges them into
 * the application's shared lists. If every loaded entry has local value 1, the batch joins
 * mLocalEntriesList, otherwise mEntriesList. An empty read is reported as a database error
 * instead.
 */
package com.galrirex.ibigdan.application;

import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.AsyncTask;

import java.util.List;
import java.util.Vector;

/**
 * Params, in order: application, Integer limit, String beforeLogtime, Boolean downloadedEntriesOnly,
 * Boolean needInvalidate. A null Integer or Boolean fails on unboxing.
 */
public class GetDbEntriesTask extends AsyncTask<Object, Void, List<EventModel>> {

    private LJReaderApplication mApplication;
    private boolean needInvalidate;

    @Override
    protected List<EventModel> doInBackground(Object... params) {
        mApplication = (LJReaderApplication) params[0];
        int limit = (Integer) params[1];
        String beforeLogtime = (String) params[2];
        boolean downloadedEntriesOnly = (Boolean) params[3];
        // Kept for onPostExecute, where it decides whether listeners are notified.
        needInvalidate = (Boolean) params[4];
        return DatabaseAdapter.getAllEntries(mApplication.getApplicationContext(),
                limit, beforeLogtime, downloadedEntriesOnly, false);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(List<EventModel> result) {
        super.onPostExecute(result);
        // Stays true only when no entry has a local value other than 1; values 1, 1, 0 give false.
        boolean downloaded = true;
        for (EventModel event : result) {
            if (event.getLocal() != 1) {
                downloaded = false;
                break;
            }
        }

        addGettedEntries(downloaded, result);
    }

    private void addGettedEntries(boolean downloaded, List<EventModel> result) {
        if (result.size() == 0)
        {
            mApplication.notifyDbErrorDataRecieved();
        } else {
            if (downloaded) {
                // A full-range subList appends to the current vector. unique then drops repeated
                // ditemids and orders by logtime descending, and a new vector replaces the field.
                List<EventModel> events = mApplication.mLocalEntriesList.subList(0,
                        mApplication.mLocalEntriesList.size());
                events.addAll(result);
                mApplication.mLocalEntriesList = new Vector<EventModel>(mApplication.unique(events));
            } else {
                List<EventModel> events = mApplication.mEntriesList.subList(0, mApplication.mEntriesList.size());
                events.addAll(result);
                mApplication.mEntriesList = new Vector<EventModel>(mApplication.unique(events));
            }

            // With needInvalidate false the lists are still updated, but listeners hear nothing.
            if (needInvalidate)
                mApplication.notifyDbDataRecieved(true);
        }

    }

}
