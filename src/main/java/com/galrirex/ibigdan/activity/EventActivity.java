/*
 * Shows journal entries in a horizontally swiping pager, each page a WebView that renders one
 * entry through a Mustache HTML template from the assets. The entry list is a Vector owned by the
 * application and shared by reference, so entries the application appends become pages after
 * notifyDataSetChanged. Taps inside a page come back as special URLs that shouldOverrideUrlLoading
 * routes to sharing, downloading, tags, images, videos, other posts or the browser. Font scaling
 * is a round trip: changeScaleType runs page JavaScript, which reports the new scale through
 * alert() into onJsAlert. Reaching the last page requests ten older entries, and errors retry that
 * request.
 */
package com.galrirex.ibigdan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.application.DataChangedCallback;
import com.galrirex.ibigdan.application.DownloadClickListener;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.fragment.DialogPopup;
import com.galrirex.ibigdan.fragment.DialogShare;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.model.ImagePackDownloader;
import com.galrirex.ibigdan.model.LJLink;
import com.galrirex.ibigdan.util.Utils;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Receives XML-RPC results for single-post lookups started from links, and data-changed callbacks
 * from the application for paging in more entries.
 */
public class EventActivity extends ThemedSherlockFragmentActivity implements XMLRPCMethodCallback, DataChangedCallback {

    public ViewPager mViewPager;
    /**
     * Set only in onCreate, to the position of the launching entry, or left at 0 when no entry
     * matches.
     */
    public int mCurrentIndex;
    public Button mBtnComments;
    /**
     * Starts as the entry from the intent and is then replaced in finishUpdate by the entry on the
     * current page.
     */
    public EventModel mEvent;
    public TextView mTxtTitle;
    public WebView mContentView;
    /**
     * Counts retries after API errors; it is reset only in onCreate and capped at 5 in
     * onApiErrorDataRecieved.
     */
    private int mCountConnections;
    /**
     * After onCreate this is the same Vector object as one of the application's lists, not a copy.
     */
    private Vector<EventModel> mEntriesList = new Vector<EventModel>();
    private LJReaderApplication mApplication;
    private DefaultTheme theme;
    private boolean isFromTags = false;
    private boolean isFromForeignJournal = false;
    /**
     * Link matched by the last tap, read later in onResponseReceived to decide whether the fetched
     * post is foreign.
     */
    private LJLink mLink;
    private boolean isLocalList = false;
    /**
     * Scale saved when the scale popup opens, so changeScaleType(3) can restore it.
     */
    private Float defScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setOverwriteCustomView();
        theme = DefaultTheme.getInstance();
        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        mViewPager.setBackgroundResource(R.color.background_color);
        // Window features must be requested before content is set; the indeterminate spinner shows
        // while a linked post is being fetched.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(mViewPager);
        // get the application
        mApplication = (LJReaderApplication) getApplication();
        // get data and create our page adapter
        Intent i = getIntent();
        // The intent must carry an EventModel under "event"; it is dereferenced right away for the
        // analytics parameters.
        mEvent = (EventModel) i.getSerializableExtra("event");

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("PostMainPage", mEvent.getUrl());
        DataManager.flurryLogEvent(DataManager.POST_MAIN_PAGE, parameters);

        isFromTags = i.getBooleanExtra("fromtag", false);
        isFromForeignJournal = i.getBooleanExtra("fromforeignjournal", false);
        isLocalList = i.getBooleanExtra("local", false);

        // Flags are checked in order: foreign journal wins over local, local over tags. For
        // example, fromforeignjournal=true with local=true gives the foreign list.
        if (isFromForeignJournal) {
            mEntriesList = mApplication.mForeignEntriesList;
        } else if (isLocalList) {
            mEntriesList = mApplication.mLocalEntriesList;
        } else {
            if (isFromTags) {
                mEntriesList = mApplication.mOnlineTagEntriesList;
            } else {
                mEntriesList = mApplication.mEntriesList;
            }
        }

        // Reruns onApplyThemeResource now that mEvent is set (setTheme with the same theme does not).
        onApplyThemeResource(getTheme(), R.style.Theme_Styled_Secondary, false);
        mCountConnections = 0;
        // The adapter keeps the same Vector reference, so growth of the application's list shows
        // up on the next notifyDataSetChanged.
        mViewPager.setAdapter(new EntryPagerAdapter(this, mEntriesList));
        // find current index
        for (int k = 0; k < mEntriesList.size(); k++) {
            if (mEntriesList.get(k).getDitemid() == mEvent.getDitemid()) {
                mViewPager.setCurrentItem(k);
                mCurrentIndex = k;
                break;
            }
        }

        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * May run during theme setup before mEvent exists, which is why the custom action bar view is
     * only installed once mEvent is non-null. It builds a title, a scale button and a comments
     * button styled from DefaultTheme.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        DefaultTheme t = DefaultTheme.getInstance();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.entry_actionbar, null);
            mTxtTitle = (TextView) v.findViewById(R.id.title);
            mTxtTitle.setTextColor(Color.parseColor(t.LJThemeNavBarFontColor));
            mTxtTitle.setTextSize(t.LJThemeNavBarFontSize);
            if (t.LJThemeNavBarFontName != null) {
                // The font is loaded from the assets folder fonts using the theme's file name;
                // with no name the default typeface stays.
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts" + File.separator + t.LJThemeNavBarFontName);
                mTxtTitle.setTypeface(tf);
            }
            TextView txtScale = (TextView) v.findViewById(R.id.btn_popup);
            txtScale.setTypeface(Typeface.createFromAsset(getAssets(), "fonts" + File.separator + "Roboto-Regular.ttf"));
            if (mEvent != null) {
                txtScale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembers the scale in force when the popup opens, because increase and
                        // decrease overwrite Constants.scaleType as they go.
                        defScale = Constants.scaleType;
                        new DialogPopup()
                                .show(EventActivity.this.getSupportFragmentManager(), "Popup");
                    }
                });
                mBtnComments = (Button) v.findViewById(R.id.btn_comments);
                mBtnComments.setText(String.valueOf(mEvent.getReply_count()));
                mBtnComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Comments need the network unless the entries come from the local list.
                        if (!DataManager.isNetworkAvailable() && !isLocalList) {
                            Toast.makeText(EventActivity.this, R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent i = new Intent(EventActivity.this, CommentsActivity.class);
                            i.putExtra("hideHint", isFromForeignJournal);
                            i.putExtra("event", mEvent);
                            i.putExtra("postId", mEvent.getDitemid());
                            i.putExtra("dtalkid", -1);
                            startActivity(i);
                        }
                    }
                });
                mTxtTitle.setText(mEvent.getSubject());
                actionBar.setCustomView(v);
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Type 0 grows and 1 shrinks the font in the current page; the result comes back through
     * alert() to onJsAlert, which stores it. Type 3 restores the scale saved on popup open. Any
     * other type does nothing. All act on mContentView, the pager's primary page.
     */
    public void changeScaleType(int type) {
        switch (type) {
            case 3:
                Constants.scaleType = defScale;
                mContentView.loadUrl("javascript:LJ.updateFontSize(" + defScale + ")");
                break;
            case 0:
                mContentView.loadUrl("javascript:alert(LJ.increaseFontSize())");
                break;
            case 1:
                mContentView.loadUrl("javascript:alert(LJ.decreaseFontSize())");
                break;
        }
    }

    /**
     * Every page is a new WebView. Because getItemPosition returns POSITION_NONE, each
     * notifyDataSetChanged destroys and rebuilds all live pages, which reloads their templates
     * with the current scale and data.
     */
    private class EntryPagerAdapter extends PagerAdapter {
        Context mContext;
        private final Vector<EventModel> mEntriesList;
        /**
         * Allows only one append request at a time; cleared when a request is sent and set again
         * in onApiDataRecieved.
         */
        private boolean keepOnAppending = true;

        public EntryPagerAdapter(Context context, Vector<EventModel> entriesList) {
            mContext = context;
            mEntriesList = entriesList;
        }

        public void setKeepOnAppending(boolean aKeepOnAppending) {
            keepOnAppending = aKeepOnAppending;
        }

        @Override
        public int getCount() {
            return mEntriesList.size();
        }

        /* Removes the page from the container for the given position. */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the WebView itself, so it is removed directly and
            // isViewFromObject compares by identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void startUpdate(ViewGroup container) {

        }

        /* Create the page for the given position. */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            WebView rootView = (WebView) inflater.inflate(R.layout.event_activity, null).findViewById(R.id.event_webview);
            WebSettings settings = rootView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // No cache is used, so each rebuild of a page loads the template data afresh.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAllowFileAccess(true);
            // The entry's own script runs in the template's file origin: it may not read other files.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setPluginState(WebSettings.PluginState.OFF);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setDefaultTextEncodingName("utf-8");
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            // Images are blocked from loading over the network while DataManager.loadImages is
            // false.
            settings.setBlockNetworkImage(!DataManager.loadImages);

            rootView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Utils.log("URL " + url);

                    // Kept in the field because the asynchronous response for a post link needs
                    // the journal name.
                    mLink = DataManager.matchLivejournalLink(url);
                    if (mLink.isLJLink()) {
                        if (!(mLink.getThreadExternalID() == -1)) {
                        }

                        // A link with a post id fetches that one post, and the answer opens a new
                        // EventActivity in onResponseReceived. A link without one is treated as a
                        // journal profile.
                        if (!(mLink.getPostExternalID() == -1)) {
                            DataManager.getEvents(1, null, mLink.getJournal(), null, mLink.getPostExternalID(), EventActivity.this);
                            setSupportProgressBarIndeterminateVisibility(true);
                        } else { // this is a profile
                            Intent intent = new Intent(EventActivity.this, ForeignJournalActivity.class);
                            intent.putExtra("journal", mLink.getJournal());
                            startActivity(intent);
                        }
                    } else if (url.contains("01-Templates/entry.html")) {
                        // Only the template's own URL is left to the WebView's default handling;
                        // every other URL is taken over here.
                        return super.shouldOverrideUrlLoading(view, url);
                    } else if (url.contains("ljreader://videoTapped")) {
                        int start = url.indexOf("videoTapped/") + 12;
                        int end = url.indexOf("/", start + 1);
                        String linkType = url.substring(start, end);
                        String videoId = url.substring(start + linkType.length() + 1);
                        if ("youtube".equals(linkType)) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
                        }
                    } else if (url.contains("ljreader://postTapped")) {
                        // doNothing
                    } else if (url.contains("ljreader://shareTapped")) {
                        // Shares the entry of the page that was tapped, captured by position, not
                        // mEvent.
                        DialogShare.newDialog(mEntriesList.get(position).getUrl()).show(getSupportFragmentManager(),
                                "share");
                    } else if (url.contains("ljreader://downloadTapped")) {
                        // Flips the button state in the page first, local to 0 and not local to 1,
                        // then starts the download or removal for mEvent, the current page's
                        // entry.
                        Boolean isLocal = mEvent.getLocal() == 1;
                        if (isLocal) {
                            view.loadUrl("javascript:LJ.setSavedState(0)");
                        } else {
                            view.loadUrl("javascript:LJ.setSavedState(1)");
                        }
                        new DownloadClickListener(mEvent, EventActivity.this, mApplication, isLocal, isFromTags, view).proceedClick(null);
                    } else if (url.contains("ljreader://tagTapped")) {
                        String tag = "";
                        try {
                            tag = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
                            Intent i = new Intent(getApplicationContext(), SearchableActivity.class);
                            i.putExtra("findByTag", tag);
                            startActivity(i);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (url.contains("ljreader://imageTapped")) {
                        // Everything after the 12-character marker "imageTapped/" is passed on as
                        // the image URL.
                        String imageUrl = url.substring(url.indexOf("imageTapped/") + 12);
                        Intent intent = new Intent();
                        intent.putExtra("url", imageUrl);
                        intent.setClass(mContext, ImageViewerActivity.class);
                        startActivity(intent);
                    } else {
                        // Any other URL, including ordinary web links, opens in BrowserActivity.
                        Intent intent = new Intent(DataManager.context, BrowserActivity.class);
                        intent.putExtra("url", url);
                        view.getContext().startActivity(intent);
                    }
                    // Returning true keeps the WebView itself on the entry page for every handled
                    // URL.
                    return true;

                }

                @Override
                public void onPageFinished(final WebView view, String url) {
                    // After each load the page's HTML is handed to a JavaScript object named
                    // HtmlViewer, and the body is written to the console, where onConsoleMessage
                    // logs it.
                    view.loadUrl("javascript:window.HtmlViewer.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('body')[0].innerHTML);");
                }



            });
            rootView.setWebChromeClient(new WebChromeClient() {
                // Double the quota when the app cache is full
                @Override
                public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                    // Asks for twice the required size: if 5 MB are required, the quota becomes 10
                    // MB.
                    quotaUpdater.updateQuota(requiredStorage * 2);
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Console output goes to the app log with line and source; returning true
                    // marks the message as handled.
                    Utils.log(cm.message() + " -- From line "
                            + cm.lineNumber() + " of "
                            + cm.sourceId());
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Alerts carry the scale returned by increaseFontSize or decreaseFontSize.
                    // They are acted on only when the message is a plain decimal such as "1.2" and
                    // the scale popup is open.
                    DialogPopup pf = (DialogPopup) getSupportFragmentManager().findFragmentByTag("Popup");
                    if (message.matches("\\d+(\\.\\d+)?") && pf != null) {
                        Float s = Float.parseFloat(message);
                        Button dec = (Button)pf.getDialog().findViewById(R.id.popupBtnDec);
                        Button inc = (Button)pf.getDialog().findViewById(R.id.popupBtnInc);
                        // The direction is judged against the previous scale. For 1.2 both buttons
                        // are enabled. Rising from 1.4 to 1.5 disables increase. Falling from 1.1
                        // to 1.0 disables decrease. Values such as 1.4 or 1.41 match no branch and
                        // leave the buttons as they were.
                        if (s >1 && s<1.4f) {
                            inc.setEnabled(true);
                            dec.setEnabled(true);
                        } else if (Constants.scaleType < s && s > 1.42f){
                            inc.setEnabled(false);
                            dec.setEnabled(true);
                        }  else if (Constants.scaleType > s && s <=1){
                            inc.setEnabled(true);
                            dec.setEnabled(false);
                        }
                        Constants.scaleType  = s;
                    }
                    // The alert is confirmed without showing any dialog, so the page's script
                    // continues at once.
                    result.confirm();
                    return true;
                }
            });
            settings.setUseWideViewPort(true);
            container.addView(rootView);
            // Reference the String to be loaded to our WebView
            loadEntry(mEntriesList.get(position), rootView);
            // Image packs are fetched only for entries with no offline body that are not from a
            // foreign journal.
            if (!(mEntriesList.get(position).getOfflineEvent() != null || isFromForeignJournal)) {
                ImagePackDownloader imageDownloader = new ImagePackDownloader();
                imageDownloader.execute(mApplication, EventActivity.this, mEntriesList.get(position), false, isFromTags);
            }
            return rootView;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after every pager transaction, so mEvent, the title and the comments button
            // follow the visible page. For example, with 20 entries on page 19, online and not
            // locked, it asks for 10 entries older than that entry's logtime, and stops further
            // asks until data arrives.
            mEvent = mEntriesList.get(mViewPager.getCurrentItem());
            boolean isNetworkAvailable = DataManager.isNetworkAvailable();
            if (mViewPager.getCurrentItem() == mEntriesList.size() - 1 &&
                    isNetworkAvailable && keepOnAppending && !DataManager.updateEntriesLocker &&
                    !isFromTags && !isLocalList && !isFromForeignJournal) {
                mApplication.getEntries(10, mEvent.getLogtime(), EventActivity.this);
                keepOnAppending = false;
            }

            // mBtnComments exists only after onApplyThemeResource ran with mEvent set, which
            // onCreate ensures.
            mBtnComments.setText(String.valueOf(mEvent.getReply_count()));
            mBtnComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DataManager.isNetworkAvailable() && !isLocalList) {
                        Toast.makeText(EventActivity.this, R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = new Intent(EventActivity.this, CommentsActivity.class);
                        i.putExtra("hideHint", isFromForeignJournal);
                        i.putExtra("event", mEvent);
                        i.putExtra("postId", mEvent.getDitemid());
                        i.putExtra("dtalkid", -1);
                        startActivity(i);
                    }
                }
            });
            mTxtTitle.setText(mEvent.getSubject());
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Tracks the page in front so scale changes reach the entry being read.
            mContentView = (WebView) object;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved; after recreation the position comes from the intent again.
            return null;
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {

        }

        //Load the template
        public void loadEntry(EventModel m, WebView w) {
            // Read the entry template from assets
            String entryTemplatePage = null;
            try {
                // The template is read from assets for every page; an IOException is only logged.
                entryTemplatePage = Utils.getStringFromAssetFile(EventActivity.this.getApplicationContext(), "01-Templates/entry.html");
            } catch (IOException e) {
                Utils.log(e.getMessage());
            }

            Template tpl = Mustache.compiler().compile(entryTemplatePage);
            Map<String, Object> ctx = new HashMap<String, Object>();
            // Keys mirror the template's placeholders. fontScale makes rebuilt pages open at the
            // current scale.
            ctx.put("externalId", String.valueOf(m.getDitemid()));
            ctx.put("defaultJournalPicUrl", "");
            ctx.put("imageUrl", m.getThumbnailUrl() == null ? "" : m.getThumbnailUrl());
            ctx.put("posterName", m.getPoster());
            ctx.put("subject", m.getSubject());
            ctx.put("userIcon", "");
            ctx.put("readableDate", Utils.formatDate(m.getLogtime(), true));
            ctx.put("identityType", "");
            ctx.put("identityUrl", null);
            ctx.put("identityDisplay", "");
            ctx.put("fontScale", Constants.scaleType);
            ctx.put("isEntryFooterWebview", true);

            ctx.put("buttonBg", "images/" + theme.LJThemeSimpleButtonBackground);
            // savedState 2 marks a saved entry and 0 an unsaved one for the template's download
            // button.
            if (m.getLocal() == 1) {
                ctx.put("savedState", 2);
            } else {
                ctx.put("savedState", 0);
            }

            // allowDownload is left out of the context for foreign-journal entries, so the
            // template gets no value for it.
            if (!m.isForeignJournal())
                ctx.put("allowDownload", true);

            ctx.put("downloadButtonTitle", getResources().getString(R.string.download));
            ctx.put("downloadedButtonTitle", getResources().getString(R.string.downloaded));
            ctx.put("downloadingButtonTitle", getResources().getString(R.string.downloading));
            ctx.put("shareButtonTitle", getResources().getString(R.string.share));

            ctx.put("shareIcon", "images/" + theme.LJThemeShareIcon);
            ctx.put("spinner", "images/button_spinner@2x.png");
            ctx.put("idleIcon", "images/button_icon_download.png");
            ctx.put("downloadedIcon", "images/button_icon_downloaded.png");
            ctx.put("showTagsTitle", getResources().getString(R.string.show_tags_title));
            ctx.put("hideTagsTitle", getResources().getString(R.string.hide_tags_title));

            ctx.put("urlencode", true);

            Map[] tags = null;
            // Tags become a list of maps, each with one "name", for the template to iterate over;
            // with no tags the value is null.
            if (m.getTags() != null) {
                tags = new Map[m.getTags().length];
                if (m.getTags() != null) {
                    for (int i = 0; i < tags.length; i++) {
                        Map<String, String> tag = new HashMap<String, String>();
                        tag.put("name", m.getTags()[i]);
                        tags[i] = tag;
                    }
                }
            }
            ctx.put("tags", tags);

            Utils.log(">>>> Loading entry >>>> "+m.hashCode());
            Utils.log("Subject:"+ m.getSubject());
            Utils.log("Is local:"+ m.getLocal());

            // An offline body, stored with the saved entry, is preferred over the online event
            // text. The image loops only write to the log.
            if (m.getOfflineEvent() != null) {
                ctx.put("body", m.getOfflineEvent());
                Utils.log("OfflineEvent images:");
                for (Map.Entry<String, String> e : m.fetchOfflineImages().entrySet()){
                    Utils.log(e.getKey());
                }
            } else {
                ctx.put("body", m.getEvent());
                Utils.log("Event images:");
                for (Map.Entry<String, String> e : m.fetchImagesToDownload().entrySet()){
                    Utils.log(e.getKey());
                }
            }
            Utils.log("<<<< End of loading entry <<<<");
            // The base URL is the 01-Templates asset folder, so relative paths such as
            // "images/..." resolve inside the assets. The same folder name is what
            // shouldOverrideUrlLoading lets through.
            w.loadDataWithBaseURL("file:///android_asset/01-Templates/", tpl.execute(ctx), "text/html", "utf-8", null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Flurry session starts only when the theme supplies a key, while onStop ends it
        // unconditionally.
        if (DefaultTheme.getInstance().LJThemeFlurryKey != null)
            FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only activities showing neither tag nor foreign-journal entries listen for application
        // data changes.
        if (!isFromTags && !isFromForeignJournal)
            mApplication.addListener(this);
        // Rebuilds every page, picking up list changes and scale changes made while the activity
        // was paused.
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Publishes the current position in a static DataManager field for other screens to read.
        DataManager.currentItemEventList = mViewPager.getCurrentItem();
        if (!isFromTags && !isFromForeignJournal)
            mApplication.removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDbErrorDataReceived() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onApiErrorDataRecieved() {
        // Retries the append only while the user is still on the last page of the main list. With
        // the counter at 4 it retries once more and reaches 5, after which errors stop retrying
        // for this activity.
        setSupportProgressBarIndeterminateVisibility(false);
        // Retry loading more entries a limited number of times
        if (mCountConnections < 5 && mViewPager.getCurrentItem() == mEntriesList.size() - 1 &&
                !DataManager.updateEntriesLocker && !isFromTags && !isLocalList && !isFromForeignJournal) {
            mApplication.getEntries(10, mEvent.getLogtime(), this);
            mCountConnections++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDbDataRecieved(boolean updateAfter) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onApiDataRecieved(boolean update) {
        // New entries become pages, and appending is allowed again for the next time the last page
        // is reached.
        setSupportProgressBarIndeterminateVisibility(false);
        mViewPager.getAdapter().notifyDataSetChanged();
        ((EntryPagerAdapter) mViewPager.getAdapter()).setKeepOnAppending(true);
    }

    @Override
    public void onResponseReceived(Object response, String method) {
        setSupportProgressBarIndeterminateVisibility(false);
        // Only single-post lookups are handled, and the first returned entry is opened. A post
        // from another journal is marked foreign and put alone into the application's foreign
        // list, so the new activity pages over just that post. A post from Constants.LJ_JOURNAL
        // opens against the main list and starts on page 0 if it is not there.
        if (DataManager.GET_EVENTS_REQUEST.equals(method)) {
            EventModel m = ((EventModel[]) response)[0];
            Intent intent = new Intent(EventActivity.this, EventActivity.class);
            if (!Constants.LJ_JOURNAL.equals(mLink.getJournal())) {
                m.setForeignJournal(true);
                m.setJournal(mLink.getJournal());
                mApplication.mForeignEntriesList = new Vector<EventModel>(Arrays.asList(m));
                intent.putExtra("fromforeignjournal", true);
            }
            intent.putExtra("event", m);
            startActivity(intent);
        }

    }

    @Override
    public void onResponseReceived(Object response) {

    }

    @Override
    public void onErrorReceived(Object fault, String method) {
        // Every error, whatever the method, shows the same toast.
        Utils.showToast(getString(R.string.error_data_recieve));    }
}
