/*
 * Replaces the stored comments of one entry in the background: every comment saved under the
 * entry's ditemid is deleted, then each comment of the given list is inserted in order.
 */
package com.galrirex.ibigdan.application;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.model.CommentModel;
import com.galrirex.ibigdan.model.CommentsListModel;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.AsyncTask;

import java.util.List;

class UpdateCommentsTask extends AsyncTask<Object, Void, List<CommentModel>> {

    private SherlockFragmentActivity activity;

    public UpdateCommentsTask(SherlockFragmentActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected List<CommentModel> doInBackground(Object... params) {
        // Params in order: the CommentsListModel first, then the EventModel whose ditemid keys the
        // rows.
        CommentsListModel commentsListModel = (CommentsListModel) params[0];
        EventModel event = (EventModel) params[1];
        // The deletion runs before the null check, so a model with null comments leaves the entry
        // with none stored.
        DatabaseAdapter.deleteComments(activity.getBaseContext(), event.getDitemid(), null);
        
        if (commentsListModel.getComments() != null) {
            for (int i = 0; i < commentsListModel.getComments().size(); i++)
                DatabaseAdapter
                        .addComment(activity.getBaseContext(), commentsListModel.getComments().get(i),
                                event.getDitemid(), null);
        }

        // Nothing is returned, and onPostExecute only calls the superclass.
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(List<CommentModel> result) {
        super.onPostExecute(result);
    }

}
