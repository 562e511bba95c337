/*
 * Shows the comments of one post, or of a single thread under it, in a WebView whose HTML comes
 * from a Mustache asset template. GetCommentsTask first reads cached comments from the local
 * database off the main thread. When online, it then requests page 1 through DataManager, and the
 * reply comes back to onResponseReceived, which caches, stores and renders it. Later pages and new
 * replies are pushed into the loaded page through LJ.appendComment rather than a full reload.
 * Links tapped in the page are routed to other activities, and the fields mCommentListModel and
 * mLink carry state between the WebView callbacks and the network callbacks.
 */
package com.galrirex.ibigdan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.GCMHelper;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.adapter.OnAppendListener;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.model.CommentModel;
import com.galrirex.ibigdan.model.CommentsListModel;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.model.LJLink;
import com.galrirex.ibigdan.util.AsyncTask;
import com.galrirex.ibigdan.util.Utils;
import com.galrirex.ibigdan.widget.CommentsLevelView;
import com.galrirex.ibigdan.widget.CustomWebView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CommentsActivity extends ThemedSherlockFragmentActivity implements XMLRPCMethodCallback {

    /**
     * The post whose comments are shown, or null when only a postId is given; it decides whether
     * the write box is shown and which URL the analytics events carry.
     */
    public EventModel mEvent;
    /**
     * Falls back to -1 when the intent has no "postId" extra.
     */
    public int postId;
    /**
     * When non-null, the screen shows one thread, and this id goes with every fetch, cache read
     * and cache write and with new top-level comments.
     */
    public String dtalkid;
    ImageView userPic;
    public LinearLayout mEditWrapper;
    public CommentsListModel mCommentListModel;
    public CustomWebView mWebView;
    private LJLink mLink;
    /**
     * Request codes that let onActivityResult tell the composer for a new comment, the composer
     * for a reply and the login screen apart.
     */
    private final int REQUEST_ADD_COMMENT = 1;
    private final int REQUEST_REPLY_COMMENT = 2;
    private final int REQUEST_AUTH = 3;
    public EditText mEdit;
    /**
     * Passed straight into the template context as "hideHint".
     */
    private boolean hideHint = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setActionBarTitle(getString(R.string.comments));
        // Window features must be requested before content is added, so this stays ahead of
        // setContentView.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // An overlay that draws the nesting depth; its count is set below from the "commentLevel"
        // extra.
        CommentsLevelView commentsLevelView = new CommentsLevelView(this, 0, Color.GRAY, Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(commentsLevelView, params);
        Intent intent = getIntent();
        hideHint = intent.getBooleanExtra("hideHint", false);
        mEvent = (EventModel)intent.getSerializableExtra("event");
        postId = intent.getIntExtra("postId", -1);
        dtalkid = intent.getStringExtra("dtalkid");
        // Logs the analytics event only on first creation, not when the activity is rebuilt from
        // saved state.
        if (savedInstanceState == null){
            String commentHandle = "#comments";
            if (dtalkid != null){
                // For example, dtalkid "123" gives "?thread=123" appended to the post URL; without
                // a thread the handle is "#comments".
                commentHandle  = new StringBuilder().append("?thread=").append(dtalkid).toString();
            }
            if (mEvent != null){
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("PostComments", mEvent.getUrl() + commentHandle);
                DataManager.flurryLogEvent(DataManager.POST_COMMENTS, eventParams);
            }
        }
        // Top-level comments use level 1, and each thread opened from a postComments link adds
        // one; any deeper level pads the comment frame 13 px at the top.
        int commentLevel = intent.getIntExtra("commentLevel", 1);
        if (commentLevel > 1){
            FrameLayout comments = (FrameLayout) findViewById(R.id.commentFrame);
            comments.setPadding(0, 13, 0, 0);
        }
        commentsLevelView.setCount(commentLevel);
        // Fetches the user picture only when logged in; the URL arrives in onResponseReceived
        // under GET_USERPICS_REQUEST.
        if (DataManager.accessToken != null){
            DataManager.getUserpic(this);
        }
        setUpWebView();
        mEdit = (EditText)findViewById(R.id.add_comment_edit);
        // A tap opens the composer when a token exists; otherwise it opens login, and
        // onActivityResult with REQUEST_AUTH logs in and then opens the composer.
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataManager.accessToken != null){
                    startAddCommentActivity();
                } else {
                    Intent intent = new Intent(CommentsActivity.this, OAuthActivity.class);
                    startActivityForResult(intent, REQUEST_AUTH);
                }
            }
        });
        mEditWrapper = ((LinearLayout)findViewById(R.id.write_ll));
        setSupportProgressBarIndeterminateVisibility(false);

        // The write box is shown only for a known post that is not from a foreign journal.
        if (mEvent != null){
            if (!mEvent.isForeignJournal()){
                mEditWrapper.setVisibility(View.VISIBLE);
            } else {
                mEditWrapper.setVisibility(View.GONE);
            }
        } else {
            mEditWrapper.setVisibility(View.GONE);
        }


        // Starts the load: the cache is read in the background, and the task's onPostExecute
        // decides between the network and the cached list.
        new GetCommentsTask().execute("");
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setUpWebView() {
        mWebView = (CustomWebView)findViewById(R.id.comments_webview);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Called by the web view when more content is wanted; for example, at page 2 of 5 it asks
        // for page 3 with 20 per page, and at the last page it only logs.
        mWebView.setOnAppendListener(new OnAppendListener() {

            @Override
            public void onAppend() {
                if (mCommentListModel != null){
                    int nextPageNumber = mCommentListModel.getPage() + 1;
                    if (nextPageNumber <= mCommentListModel.getPages()){
                        if (DataManager.isNetworkAvailable()) {
                            setSupportProgressBarIndeterminateVisibility(true);
                            DataManager.getComments(postId, dtalkid, nextPageNumber, 20, CommentsActivity.this);
                        } else {
                            Toast.makeText(CommentsActivity.this, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Utils.log("No more data");
                    }
                }
            }
        });
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // The comments' own script runs in the template's file origin: it may not read other files.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Skips the cache, so every load uses freshly fetched content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Routes every link tapped in the page; returning true means the WebView does not load the
        // URL itself.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.log("URL " + url);
                // Kept in a field because onResponseReceived reads its journal when the post fetch
                // started below returns.
                mLink = DataManager.matchLivejournalLink(url);
                boolean result = false;
                if (mLink.isLJLink()){
                    if (mLink.getThreadExternalID() != -1){
                        // links to a specific comment are not handled separately
                    }
                    // A link to a post fetches that one entry, and onResponseReceived opens it in
                    // EventActivity; a link without a post id opens the journal in
                    // ForeignJournalActivity.
                    if(mLink.getPostExternalID() != -1){
                        DataManager.getEvents(1, null, mLink.getJournal(), null, mLink.getPostExternalID(), CommentsActivity.this);
                        setSupportProgressBarIndeterminateVisibility(true);
                    } else {
                        Intent intent = new Intent(CommentsActivity.this, ForeignJournalActivity.class);
                        intent.putExtra("journal", mLink.getJournal());
                        startActivity(intent);
                    }
                    result = true;
                } else if (url.contains("01-Templates/entry.html")){
                    result = super.shouldOverrideUrlLoading(view, url);
                } else if(url.contains("ljreader://videoTapped")) {
                    int videoIndex = url.indexOf("videoTapped/");
                    videoIndex += 12;
                    int idx = url.indexOf("/", videoIndex + 1);
                    String provider = url.substring(videoIndex, idx);
                    String videoId = url.substring(videoIndex + provider.length() + 1 );
                    // Only the youtube provider opens a viewer; other providers are consumed with
                    // no action.
                    if ("youtube".equals(provider)){
                        view.getContext().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
                    }
                    result = true;
                } else if (url.contains("ljreader://postComments")){
                    String threadId = url.substring(url.lastIndexOf("/") + 1, url.length());
                    Intent intent = new Intent(CommentsActivity.this, CommentsActivity.class);
                    intent.putExtra("event", mEvent);
                    intent.putExtra("postId", postId);
                    intent.putExtra("dtalkid", threadId);
                    int commentLevel = getIntent().getIntExtra("commentLevel", 1);
                    commentLevel ++;
                    intent.putExtra("commentLevel", commentLevel);
                    startActivity(intent);
                    result = true;
                } else if (url.contains("ljreader://writeComment")){
                    if (mEvent == null || !mEvent.isForeignJournal()){
                        int idx = url.indexOf("writeComment/") + 13;
                        int commentIdEndIndex = url.indexOf("/", idx + 1);
                        String commentId = url.substring(idx, commentIdEndIndex );
                        Intent intent = new Intent(CommentsActivity.this, AddCommentActivity.class);
                        intent.putExtra("postId", postId);
                        intent.putExtra("dtalkid", commentId);
                        // With no loaded list, the link is consumed without opening the composer.
                        if (mCommentListModel == null || mCommentListModel.getComments() == null){
                            return true;
                        }
                        // The matching comment, compared case-insensitively by external id, goes
                        // to the composer as "model" when found.
                        for(CommentModel model : mCommentListModel.getComments()){
                            if (model.getExternalId().equalsIgnoreCase(commentId)){
                                intent.putExtra("model", model);
                                break;
                            }
                        }
                        startActivityForResult(intent, REQUEST_REPLY_COMMENT);
                    }
                    result = true;
                } else if (url.contains("ljreader://imageTapped")) {
                    // Everything after "imageTapped/" (12 characters) is handed to the image
                    // viewer as the image URL.
                    int idx = url.indexOf("imageTapped/") + 12;
                    String imageUrl = url.substring(idx);
                    Intent intent = new Intent();
                    intent.putExtra("url", imageUrl);
                    intent.setClass(CommentsActivity.this, ImageViewerActivity.class);
                    startActivity(intent);
                    result = true;
                } else {
                    // Any other URL opens in the in-app browser.
                    Intent intent = new Intent(DataManager.context, BrowserActivity.class);
                    intent.putExtra("url", url);
                    view.getContext().startActivity(intent);
                    result = true;
                }
                return result;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the space the page asked for.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Utils.log(consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }

            // Alerts are logged and confirmed at once, so no dialog is shown.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Utils.log(message);
                result.confirm();

                return true;
            };
        });

        settings.setUseWideViewPort(true);

    }

    /**
     * Renders the whole comment page from the template; the base URL is the template's asset
     * folder, so relative references in the HTML resolve there.
     */
    private void loadComments(List<CommentModel> comments) {
        String template = null;
        try {
            template = getStringFromAssetFile("01-Templates/comments.html");
        } catch (IOException e) {
            Utils.log(e.getMessage());
        }
        Template tmpl = Mustache.compiler().compile(template);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("hideHint", hideHint);
        context.put("comments", comments);
        context.put("postId", postId);
        context.put("userIcon", "");
        context.put("expandCommentsLabel", getResources().getString(R.string.expand_comment));
        context.put("noComments", getResources().getString(R.string.no_comments));
        context.put("addYourComment", getResources().getString(R.string.leave_a_comment));
        // The same scale that onResume later pushes through LJ.updateFontSize.
        context.put("fontScale", Constants.scaleType);
        context.put("withUUID", 1);
        String html = tmpl.execute(context);
        mWebView.loadDataWithBaseURL("file:///android_asset/01-Templates/", html, "text/html", "utf-8", null);

    }

    /**
     * Joins the lines without their line breaks, so "a\nb" is returned as "ab".
     */
    String getStringFromAssetFile(String fname) throws IOException {
        InputStream stream = getAssets().open(fname);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        stream.close();
        return out.toString();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful compose, the result carries the new comment's dtalkid and, for a
        // reply, its parent's id; the local dtalkid here hides the field.
        if (requestCode == REQUEST_ADD_COMMENT || requestCode == REQUEST_REPLY_COMMENT){
            if (resultCode == Activity.RESULT_OK){
                final String dtalkid = data.getStringExtra("dtalkid");
                final String parentCommentId = data.getStringExtra("parentCommentId");
                setSupportProgressBarIndeterminateVisibility(true);
                String url = null;
                // Without an event, the URL is built as Constants.LJ_JOURNAL +
                // Constants.LJ_POSTFIX + "/" + postId + ".html".
                if (mEvent != null){
                    url = mEvent.getUrl();
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(Constants.LJ_JOURNAL)
                            .append(Constants.LJ_POSTFIX)
                            .append("/")
                            .append(postId)
                            .append(".html");
                    url = builder.toString();
                }

                if (requestCode == REQUEST_ADD_COMMENT){
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("PostReply", url + "?mode=reply#add_comment");
                    DataManager.flurryLogEvent(DataManager.POST_REPLY, params);
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("PostCommentsReplyToComment", url + "?replyto=" + dtalkid);
                    DataManager.flurryLogEvent(DataManager.COMMENT_REPLY, params);
                }

                // Fetches page 1 with one item, scoped to the new comment's id, then finds that
                // comment and appends it to the page as JSON without re-rendering.
                DataManager.getComments(postId, dtalkid, 1, 1, new XMLRPCMethodCallback() {

                    @Override
                    public void onResponseReceived(Object obj, String method) {
                        setSupportProgressBarIndeterminateVisibility(false);
                        CommentsListModel model = (CommentsListModel)obj;
                        for (int i = 0; i < model.getComments().size(); i++){
                            if (dtalkid.equals(model.getComments().get(i).getExternalId())){
                                CommentModel cm = model.getComments().get(i);
                                if (parentCommentId != null){
                                    // The new comment is placed one level below its parent in the
                                    // loaded list; for example, a parent at level 2 gives level 3.
                                    for (int j = 0; j < mCommentListModel.getComments().size(); j++){
                                        if(parentCommentId.equals(mCommentListModel.getComments().get(j).getExternalId())){
                                            cm.setLevel(mCommentListModel.getComments().get(j).getLevel() + 1);
                                        }
                                    }
                                }
                                Gson gson = new Gson();
                                String json = gson.toJson(cm);
                                mWebView.loadUrl("javascript:LJ.appendComment(" + json + ")");
                                break;
                            }
                        }
                    }

                    @Override
                    public void onResponseReceived(Object obj) {
                        setSupportProgressBarIndeterminateVisibility(false);
                    }


                    @Override
                    public void onErrorReceived(Object error, String method) {
                        setSupportProgressBarIndeterminateVisibility(false);
                        Toast.makeText(CommentsActivity.this, R.string.error_data_recieve, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else if (requestCode == REQUEST_AUTH && resultCode == Activity.RESULT_OK) {
            // After login succeeds, this fetches the user picture and registers for push messages
            // if the "pushNotification" preference is set.
            DataManager.login(new XMLRPCMethodCallback() {
                @Override
                public void onResponseReceived(Object obj, String method) {
                    if (method.equals(DataManager.LOGIN_REQUEST)){
                        DataManager.getUserpic(CommentsActivity.this);
                        // Preferences are read from the file named by Constants.LJ_JOURNAL.
                        SharedPreferences prefs = getSharedPreferences(Constants.LJ_JOURNAL, MODE_PRIVATE);
                        boolean notifyMe = prefs.getBoolean("pushNotification", false);
                        if (notifyMe){
                            GCMHelper gcmHelper = GCMHelper.getInstance(DataManager.context);
                            gcmHelper.register(this);
                        }
                    }
                }

                @Override
                public void onResponseReceived(Object obj) {

                }

                @Override
                public void onErrorReceived(Object error, String method) {
                    Utils.log(error.toString());
                    Utils.showToast(getString(com.galrirex.ibigdan.R.string.error_data_recieve));
                }
            });
            // The composer opens right away and is not started from the login callback.
            startAddCommentActivity();
        }
    }

    /**
     * Uses the field dtalkid, so a new comment goes into the thread shown, or to the top level
     * when there is none.
     */
    private void startAddCommentActivity() {
        Intent intent = new Intent(CommentsActivity.this, AddCommentActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("dtalkid", dtalkid);
        startActivityForResult(intent, REQUEST_ADD_COMMENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A session starts only when the theme supplies a key, while onStop ends the session every
        // time.
        if (DefaultTheme.getInstance().LJThemeFlurryKey != null){
            FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
        }
    }

    @Override
    protected void onResume() {
        // Re-applies the current font scale to the loaded page each time the screen returns.
        mWebView.loadUrl("javascript:LJ.updateFontSize("+Constants.scaleType+")");

        userPic = ((ImageView) findViewById(R.id.add_comment_userpic));
        // An empty picture URL shows the bundled avatar with corners rounded by radius 2.
        if (!DataManager.userPic.equals("")){
            ImageLoader.getInstance().displayImage(DataManager.userPic, userPic, true);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.avatar);
            userPic.setImageBitmap(Utils.getRoundedCornerBitmap(bitmap, 2));
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResponseReceived(Object obj, String method) {
        setSupportProgressBarIndeterminateVisibility(false);
        if (DataManager.GET_USERPICS_REQUEST.equals(method)){
            String url = (String)obj;
            if (!url.equals("")){
                ImageLoader.getInstance().displayImage(url, userPic, true);
            }
        }
        if (DataManager.GET_EVENTS_REQUEST.equals(method)){
            // Only the first entry is used; if its journal is not the app's own, it is marked
            // foreign and stored as the sole entry of the foreign list before EventActivity opens.
            EventModel[] events = (EventModel[])obj;
            Intent intent = new Intent(CommentsActivity.this, EventActivity.class);
            EventModel event = events[0];
            if (!Constants.LJ_JOURNAL.equals(mLink.getJournal())){
                event.setForeignJournal(true);
                event.setJournal(mLink.getJournal());
                DataManager.application.mForeignEntriesList = new Vector<EventModel>(Arrays.asList(event));
                intent.putExtra("fromforeignjournal", true);
            }
            intent.putExtra("event", event);
            startActivity(intent);
        }
        if (DataManager.GET_COMMENTS_REQUEST.equals(method)){
            // The keep-on-appending flag tells a first load from a later page: a first load
            // replaces the model, rewrites the cache (true clears this post or thread first) and
            // renders the whole page.
            if (mWebView.isKeepOnAppending()){
                mCommentListModel = (CommentsListModel)obj;
                List<CommentModel> comments = ((CommentsListModel)obj).getComments();
                new UpdateCommentsTask().execute((comments), true);
                loadComments(mCommentListModel.getComments());
            } else {
                // For a later page, the new comments are appended through JavaScript and cached
                // without clearing, and the flag is set back to true.
                List<CommentModel> earlier = mCommentListModel.getComments();
                mCommentListModel = (CommentsListModel)obj;
                mWebView.setKeepOnAppending(true);
                Utils.log("Got new data page: need to implement JS append");
                Gson gson = new Gson();
                String json = gson.toJson(mCommentListModel.getComments());
                mWebView.loadUrl("javascript:LJ.appendComment("+json+")");
                // Copied before the merge below, so the background task stores only this page and
                // does not see the list change while it runs.
                List<CommentModel> comments = new ArrayList<CommentModel>(((CommentsListModel)obj).getComments());
                new UpdateCommentsTask().execute((comments),  false);
                // The earlier pages stay in the model, so a reply to one of their comments finds it.
                mCommentListModel.getComments().addAll(0, earlier);
            }
        }
        FrameLayout commentFrame = (FrameLayout)findViewById(R.id.commentFrame);
        commentFrame.removeView(findViewById(R.id.commentSpinner));
    }

    @Override
    public void onResponseReceived(Object obj) {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onErrorReceived(Object error, String method) {
        setSupportProgressBarIndeterminateVisibility(false);
        FrameLayout commentFrame = (FrameLayout)findViewById(R.id.commentFrame);
        commentFrame.removeView(findViewById(R.id.commentSpinner));
        Toast.makeText(this, R.string.error_data_recieve, Toast.LENGTH_LONG).show();
        Utils.log((String)error);
    }

    /**
     * Writes comments to the local database off the main thread, keyed by postId and dtalkid;
     * params[0] is the list, and params[1] says whether to delete the stored rows first.
     */
    class UpdateCommentsTask extends AsyncTask<Object, Void, List<CommentModel>>{

        @Override
        protected List<CommentModel> doInBackground(Object... params) {
            // A null list writes nothing.
            List<CommentModel> comments = (List<CommentModel>)params[0];
            if (comments != null){
                if((Boolean)params[1]) {
                    DatabaseAdapter.deleteComments(CommentsActivity.this, postId, dtalkid);
                }
                for (CommentModel commentModel : comments) {
                    DatabaseAdapter.addComment(CommentsActivity.this, commentModel, postId, dtalkid);
                }
            }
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

    /**
     * Reads the cached comments for this post or thread; onPostExecute then picks the network path
     * or the offline path.
     */
    class GetCommentsTask extends AsyncTask<String, Void, List<CommentModel>>{

        @Override
        protected List<CommentModel> doInBackground(String... params) {
            List<CommentModel> comments = DatabaseAdapter.getComments(getApplicationContext(), postId, dtalkid);
            return comments;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CommentModel> result) {
            super.onPostExecute(result);
            // When online, the cached list is not rendered; the spinner shows and page 1 of 20 is
            // requested, and its reply goes to onResponseReceived.
            if (DataManager.isNetworkAvailable(getApplicationContext())){
                ProgressBar spinner = (ProgressBar)findViewById(R.id.commentSpinner);
                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
                if (mEvent != null){
                    String posterName = mEvent.getPostername();
                    // A post with a poster name is fetched by its original post id and that name;
                    // otherwise it is fetched by postId.
                    if (posterName == null){
                        DataManager.getComments(postId, dtalkid, 1, 20, CommentsActivity.this);
                    } else {
                        DataManager.getComments(mEvent.getOriginalPostId(), dtalkid, 1, 20, posterName, CommentsActivity.this);
                    }
                } else if (mEvent == null) {
                    DataManager.getComments(postId, dtalkid, 1, 20, CommentsActivity.this);
                }
            } else {
                // When offline, the spinner is removed and the cached list is rendered, followed
                // by a no-network notice.
                FrameLayout commentFrame = (FrameLayout)findViewById(R.id.commentFrame);
                if (commentFrame != null) {
                    commentFrame.removeView(findViewById(R.id.commentSpinner));
                }
                loadComments(result);
                Toast.makeText(CommentsActivity.this, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
            }
        }
    }
}
