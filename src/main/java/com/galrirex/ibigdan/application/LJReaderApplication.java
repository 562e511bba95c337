/*
 * Holds app-wide state: the shared entry vectors that background tasks and click listeners merge
 * into, a registry of DataChangedCallback listeners, the clock offset used for OAuth timestamps,
 * and the image loader set up in onCreate. getEntries starts a database read and, when online, a
 * remote fetch. The remote result returns through onResponseReceived, which merges it into
 * mEntriesList, writes it to the database and notifies listeners. unique is the common merge step:
 * it keeps one entry per ditemid and sorts newest first.
 */
package com.galrirex.ibigdan.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.FlaggedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class LJReaderApplication extends Application implements XMLRPCMethodCallback {

    /**
     * Seconds to add to device time to get network time; set in onCreate and left at 0 when no
     * network time was obtained.
     */
    public static long deltaTimeStamp = 0;
    public boolean mEntriesListDbSynced;
    public Vector<EventModel> mEntriesList = new Vector<EventModel>();
    public Vector<EventModel> mLocalEntriesList = new Vector<EventModel>();
    public Vector<EventModel> mOnlineTagEntriesList = new Vector<EventModel>();
    public Vector<EventModel> mForeignEntriesList = new Vector<EventModel>();
    private WeakReference<Activity> mActivity;
    /**
     * Keyed by each listener's hashCode, so adding the same listener twice keeps one slot, and of
     * two listeners with equal hash codes only the first is kept.
     */
    private SparseArray<DataChangedCallback> listeners = new SparseArray<DataChangedCallback>();

    private static Drawable logoDrawable;

    private static Context context;

    public static Context getAppContext() {
        return LJReaderApplication.context;
    }

    /**
     * Built once and cached; the color of the first call fixes the drawing and later colors are
     * ignored.
     */
    public static Drawable getLogoDrawable(int color) {
        if (logoDrawable == null)
            logoDrawable = DefaultTheme.drawLogo(getAppContext(), color);

        return logoDrawable;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored statically so getAppContext and getLogoDrawable work without an instance.
        LJReaderApplication.context = getApplicationContext();

        // -1 means no network time. Otherwise the millisecond difference is truncated to whole
        // seconds: network 1,000,030,000 ms against device 1,000,000,000 ms gives 30.
        if (Utils.getCurrentNetworkTime() == -1) {
            LJReaderApplication.deltaTimeStamp = 0;
        } else {
            LJReaderApplication.deltaTimeStamp = (Utils.getCurrentNetworkTime() - System.currentTimeMillis()) / 1000;
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int processors = Runtime.getRuntime().availableProcessors();
        int memoryClass = activityManager.getMemoryClass();

        Utils.log("CPU count = " + processors + ", VM Heap = " + memoryClass);

        // The pool is processors + 2 threads, so 6 on a four-core device. The disc cache is capped
        // at 40 MB (41,943,040 bytes), and LIFO loads the most recently queued image first.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(processors - 1 + 3)
                .threadPriority(2)
                .discCacheSize(40 * 1024 * 1024)
                .discCache(new FlaggedDiscCache(new File(getCacheDir(), "images"), 40 * 1024 * 1024,
                        new File(getFilesDir(), "downloaded")))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new URLConnectionImageDownloader())
                .tasksProcessingOrder(QueueProcessingType.LIFO);

        if (Utils.hasHoneycomb()) {
            // A quarter of the heap class in MB, rounded down by integer division: memoryClass 64
            // gives 16 MB, 30 gives 7 MB.
            builder.memoryCache(new FIFOLimitedMemoryCache(1024 * 1024 * (memoryClass / 4)));
        }

        ImageLoaderConfiguration config = builder.build();

        ImageLoader.getInstance().init(config);
    }

    public void getEntries(int limit, String beforeLogtime, SherlockFragmentActivity activity) {
        if (DataManager.isNetworkAvailable()) {
            this.mActivity = new WeakReference<Activity>(activity);
            // Online, the database read and the remote fetch run side by side. The database task
            // notifies listeners when done, and the remote answer arrives in onResponseReceived or
            // onErrorReceived.
            new GetDbEntriesTask().execute(this, limit, beforeLogtime, false, true);
            activity.setSupportProgressBarIndeterminateVisibility(true);
            DataManager.getEvents(limit, beforeLogtime, this);
            Utils.log("DataManager.getEvents getEntries");
        } else {
            new GetDbEntriesTask().execute(this, limit, beforeLogtime, false, true);

            Utils.showToast(getString(R.string.no_network_connection_toast));
            // Offline, listeners are told at once that API data arrived, while only the database
            // read proceeds.
            notifyApiDataRecieved(true);
        }
    }

    public void getLocalEntries(int limit, String beforeLogtime, SherlockFragmentActivity activity) {
        // Same read, with downloadedEntriesOnly set to true.
        new GetDbEntriesTask().execute(this, limit, beforeLogtime, true, true);
    }

    public void updateEntries(List<EventModel> events, SherlockFragmentActivity activity,
            boolean needInvalidate, boolean isFromTags) {
        Utils.log("LJReaderApplication.updateEntries()");
        new UpdateDbEntriesTask().execute(this, events, needInvalidate, isFromTags);
    }

    public void addListener(DataChangedCallback listener) {
        if (listeners.get(listener.hashCode()) == null)
            listeners.put(listener.hashCode(), listener);
    }

    public void removeListener(DataChangedCallback listener) {
        if (listeners.get(listener.hashCode()) != null)
            listeners.remove(listener.hashCode());
    }

    public void notifyDbDataRecieved(boolean isDownloadTab) {
        for (int i = 0; i < listeners.size(); i++) {
            int key = listeners.keyAt(i);
            DataChangedCallback listener = listeners.get(key);
            if (listener != null)
                listener.onDbDataRecieved(isDownloadTab);
        }
    }

    public void notifyDbErrorDataRecieved() {
        for (int i = 0; i < listeners.size(); i++) {
            int key = listeners.keyAt(i);
            DataChangedCallback listener = listeners.get(key);
            if (listener != null)
                listener.onDbErrorDataReceived();
        }
    }

    public void notifyApiDataRecieved(boolean hasNewEntriesAdded) {
        for (int i = 0; i < listeners.size(); i++) {
            int key = listeners.keyAt(i);
            DataChangedCallback listener = listeners.get(key);
            Utils.log("notifyApiDataRecieved " + String.valueOf(key));
            if (listener != null)
                listener.onApiDataRecieved(hasNewEntriesAdded);
        }
    }

    public ArrayList<EventModel> unique(List<EventModel> result) {
        return unique(result, false, null);
    }

    // Filter list with posts
    public ArrayList<EventModel> unique(List<EventModel> result, boolean fromSuper, String parentJournal) {
        // Keyed by ditemid so each id keeps one entry; the index order of the SparseArray is
        // replaced by the sort below.
        SparseArray<EventModel> returnResult = new SparseArray<EventModel>();

        // unique entries in list
        for (EventModel event : result) {
            // fix for empty Event.local
            if (event.getLocal() == -1)
                event.setLocal(0);

            // The first sighting stays unless a later one has a strictly greater synctime; on
            // equal synctime the earlier entry wins.
            if (returnResult.get(event.getDitemid()) == null) {
                returnResult.put(event.getDitemid(), event);
            } else if (returnResult.get(event.getDitemid()).getSynctime() < event.getSynctime()) {

                // A replacing entry inherits local 1 and the offline copy, so a refetch keeps a
                // saved entry saved. For example, ditemid 5 saved at synctime 100 and refetched at
                // 200 yields the 200 copy with local 1.
                if (returnResult.get(event.getDitemid()).getLocal() == 1) {
                    event.setLocal(1);
                }
                // newer entry keeps the offline copy of the one it replaces
                event.setOfflineEvent(returnResult.get(event.getDitemid()).getOfflineEvent());
                returnResult.put(event.getDitemid(), event);
            }

            // Applied to every input event, including duplicates that were dropped above.
            if (parentJournal != null) {
                event.setForeignJournal(true);
                event.setJournal(parentJournal);
            }
        }

        // Sort by date
        ArrayList<EventModel> tempList = new ArrayList<EventModel>();
        for (int i = 0; i < returnResult.size(); i++)
            tempList.add(returnResult.get(returnResult.keyAt(i)));
        Collections.sort(tempList, new CustomComparator());

        return tempList;
    }

    public class CustomComparator implements Comparator<EventModel> {
        @Override
        public int compare(EventModel o1, EventModel o2) {
            // Arguments are reversed so the larger logtime sorts first, by the natural order of
            // the logtime type.
            return o2.getLogtime().compareTo(o1.getLogtime());
        }
    }

    @Override
    public void onResponseReceived(Object result, String method) {

        // result must be an EventModel[].
        List<EventModel> events = mEntriesList.subList(0, mEntriesList.size());
        // This same list of fetched events is later handed to UpdateDbEntriesTask.
        List<EventModel> list = Arrays.asList((EventModel[]) result);
        
        if (list.size() > 0) {
            events.addAll(list);
            mEntriesList = new Vector<EventModel>(unique(events));
            // add events to db, after unique() has handed a saved entry's local flag and offline
            // copy on to its fresh copy, so the write keeps them
            new UpdateDbEntriesTask().execute(this, list, false, false);
            notifyApiDataRecieved(true);
        } else {
            // An empty reply still counts as success: listeners get false, and the update time
            // below is stored anyway.
            notifyApiDataRecieved(false);
        }

        SharedPreferences sp = DataManager.context.getSharedPreferences("session",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        // Milliseconds since the epoch are stored under lastEventUpdate in the session
        // preferences. Both branches reach this point, and commit writes synchronously.
        editor.putLong("lastEventUpdate", System.currentTimeMillis());

        editor.commit();
    }

    @Override
    public void onResponseReceived(Object result) {
        for (int i = 0; i < listeners.size(); i++) {
            int key = listeners.keyAt(i);
            DataChangedCallback listener = listeners.get(key);
        }
    }

    @Override
    public void onErrorReceived(Object result, String method) {
        Utils.showToast(getString(R.string.error_data_recieve));
        Utils.log("Error recieved events");
        for (int i = 0; i < listeners.size(); i++) {
            int key = listeners.keyAt(i);
            DataChangedCallback listener = listeners.get(key);
            if (listener != null)
                listener.onApiErrorDataRecieved();
        }
    }
}
