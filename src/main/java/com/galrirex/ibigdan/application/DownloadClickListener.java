/*
 * Saves one entry together with its images and comments, or drops the saved copy, depending on the
 * entry's local value. When that value is not 1, it is set to 2 and, if a network is available,
 * the entry's image pack and its comments request both start. The comments response then starts a
 * second image pack, and onFinishDownloadImages counts the two completions before adding the entry
 * to the application's local list. When the value is 1, it is set to 3, written through
 * updateEntries and removed from the local list. Whichever constructor was used supplies the
 * WebView or the BaseAdapter kept in step; the other stays null.
 */
package com.galrirex.ibigdan.application;

import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.model.CommentsListModel;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.model.IDownloadable;
import com.galrirex.ibigdan.model.ImagePackDownloader;
import com.galrirex.ibigdan.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class DownloadClickListener implements View.OnClickListener, XMLRPCMethodCallback {

    private EventModel mEvent;
    private SherlockFragmentActivity activity;
    private LJReaderApplication application;
    private Boolean downloaded;
    private Boolean isFromTags;
    private BaseAdapter adapter;
    private WebView webView;
    private Integer position;
    /**
     * Counts finished image packs; at 2 the entry is saved and the counter goes back to 0.
     */
    private int cntImgDownloadCallback = 0;

    public DownloadClickListener(EventModel mEvent, SherlockFragmentActivity activity,
            LJReaderApplication application, Boolean downloaded, Boolean isFromTags, WebView webView) {
        this.mEvent = mEvent;
        this.activity = activity;
        this.application = application;
        this.downloaded = downloaded;
        this.isFromTags = isFromTags;
        this.webView = webView;
    }

    public DownloadClickListener(EventModel mEvent, SherlockFragmentActivity activity,
            LJReaderApplication application, Boolean downloaded, Boolean isFromTags, BaseAdapter adapter) {
        this.adapter = adapter;
        this.mEvent = mEvent;
        this.activity = activity;
        this.application = application;
        this.downloaded = downloaded;
        this.isFromTags = isFromTags;
    }

    public void proceedClick(View v) {
        if (mEvent.getLocal() != 1) {
            // 2 is set first so the adapter refresh below already shows it; with no network it
            // falls back to 0 and the page is told the same.
            mEvent.setLocal(2);

            if (!DataManager.isNetworkAvailable()) {
                Toast.makeText(activity, R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
                mEvent.setLocal(0);
                if (webView != null) {
                    webView.loadUrl("javascript:LJ.setSavedState(0)");
                }
            } else {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startImgDownload(mEvent);
                // Comments come back through onResponseReceived, which starts their image pack;
                // failures come through onErrorReceived.
                mEvent.downloadComments(this);
            }
        } else {
            EventModel events[] = new EventModel[1];
            mEvent.setLocal(3);
            events[0] = mEvent;
            application.updateEntries(Arrays.asList(events), null, true, isFromTags);
            // A Boolean that unboxes here, so it must not be null. When true the listener sits on
            // the downloaded list: the row goes by position and the main list receives the updated
            // object.
            if (downloaded) {
                int pos = 0;
                // Without a clicked view the row index is found by ditemid; otherwise the view's
                // tag holds it.
                if (v == null) {
                    for (int i = 0; i < application.mLocalEntriesList.size(); i++) {
                        if (application.mLocalEntriesList.get(i).getDitemid() == mEvent.getDitemid()) {
                            position = i;
                            break;
                        }
                    }
                } else {
                    position = (Integer) v.getTag();
                }

                if (application.mLocalEntriesList != null) {
                    // intValue() selects remove(int index) rather than remove(Object).
                    application.mLocalEntriesList.remove(position.intValue());
                }

                for (EventModel event : application.mEntriesList) {
                    if (event.getDitemid() == mEvent.getDitemid()) {
                        // The main list's copy is replaced with mEvent, now marked 3.
                        application.mEntriesList.setElementAt(mEvent, pos);
                        break;
                    }

                    pos++;
                }
            } else {
                int pos = 0;
                for (EventModel event : application.mLocalEntriesList) {
                    if (event.getDitemid() == mEvent.getDitemid()) {
                        // Breaking right after the removal stops the for-each before its iterator
                        // would see the structural change.
                        application.mLocalEntriesList.remove(pos);
                        break;
                    }

                    pos++;
                }
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        proceedClick(v);
    }

    public void onFinishDownloadImages(IDownloadable model) {
        if (model instanceof EventModel) {
            cntImgDownloadCallback++;
        } else if (model instanceof CommentsListModel) {
            // Stores the downloaded comments for mEvent in the database in the background.
            new UpdateCommentsTask(activity).execute(model, mEvent);
            cntImgDownloadCallback++;
        }

        // Either kind of model adds one, so the second finish of any kind triggers the save.
        if (cntImgDownloadCallback == 2) {
            cntImgDownloadCallback = 0;
            notifierImgAndCommentsReceived(model);
        }
    }

    @Override
    public void onResponseReceived(Object result, String method) {
        if (DataManager.GET_COMMENTS_REQUEST.equals(method)) {
            // Only the comments request is handled; the result is cast to CommentsListModel and
            // its images are fetched next.
            startImgDownload((CommentsListModel) result);
        }
    }

    @Override
    public void onResponseReceived(Object result) {
    }
    
    private void notifierImgAndCommentsReceived(IDownloadable model) {

        // model is whichever pack finished last (the entry's or its comments'); the saved entry is
        // mEvent either way. Adding through a full-range subList appends to the backing vector.
        // unique() then removes duplicates and sorts newest first.
        List<EventModel> events = application.mLocalEntriesList.subList(0, application.mLocalEntriesList.size());
        events.add(mEvent);
        application.mLocalEntriesList = new Vector<EventModel>(application.unique(events));
        application.notifyDbDataRecieved(true);
        if (webView != null) {
            webView.loadUrl("javascript:LJ.setSavedState(2)");
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void startImgDownload(IDownloadable model) {
        // A fresh downloader per model, with this listener registered for its finish.
        ImagePackDownloader downloader = new ImagePackDownloader();
        downloader.setDownloadFinishListener(this);
        downloader.execute(application, activity, model, true);
    }

    @Override
    public void onErrorReceived(Object result, String method) {
        Toast.makeText(activity, R.string.error_data_recieve, Toast.LENGTH_LONG).show();
        // Resets the entry to 0 and tells the page it is not saved. From XMLRPCMethod, result is
        // the error message, logged as a String.
        mEvent.setLocal(0);
        if (webView != null) {
            webView.loadUrl("javascript:LJ.setSavedState(0)");
        }
        Utils.log((String) result);
    }
}
