/*
 * Static gateway to the LiveJournal XML-RPC API. Each request method wraps the shared client in an
 * XMLRPCMethod with an anonymous callback. That callback turns the raw response (maps and arrays)
 * into models or plain values and hands it to the caller's callback, tagged with the method-name
 * constant. The login, userpic, comment-posting and push methods OAuth-sign their calls when
 * accessToken is held, and they then send auth_method oauth. Session state lives in static fields
 * that login, getUserpic, logout and flurryLogEvent read and write, so context must be assigned
 * and setService called before persisting or signing. The class also parses LiveJournal URLs and
 * logs Flurry analytics events.
 */
package com.galrirex.ibigdan.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.model.CommentsListModel;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.model.LJLink;
import com.galrirex.ibigdan.util.NetChecker;
import com.galrirex.ibigdan.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LiveJournalApi;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth10aServiceImpl;
import org.scribe.oauth.OAuthService;
import org.xmlrpc.android.XMLRPCClient;

public class DataManager {

    public static final String LOGIN_REQUEST = "LJ.XMLRPC.login";
    public static final String GET_USERPICS_REQUEST = "LJ.XMLRPC.getuserpics";
    public static final String GET_EVENTS_REQUEST = "LJ.XMLRPC.getevents";
    public static final String GET_TAGS_REQUEST = "LJ.XMLRPC.getusertags";
    public static final String FRIENDS_PAGE_REQUEST = "LJ.XMLRPC.getfriendspage";
    public static final String ADD_COMMENT_REQUEST = "LJ.XMLRPC.addcomment";
    public static final String GET_COMMENTS_REQUEST = "LJ.XMLRPC.getcomments";
    public static final String EXPIRE_SESSIONS_REQUEST = "LJ.XMLRPC.sessionexpire";
    public static final String GENERATE_SESSION_REQUEST = "LJ.XMLRPC.sessiongenerate";
    public static final String SEND_REGISTRATION_ID_GCM = "LJ.XMLRPC.registerpush";
    public static final String SEND_PUSHSUBSCRIPTIONS_GCM = "LJ.XMLRPC.pushsubscriptions";
    public static final String UNREG_PUSHSUBSCRIPTION_GCM = "LJ.XMLRPC.unregisterpush";

    public static LJReaderApplication application;
    /**
     * Must be assigned from outside before use: setAccessToken, the three push methods and
     * flurryLogEvent all dereference it.
     */
    public static Context context;

    public static final String DOWNLOADED_PAGE = "DownloadedPage";
    public static final String POST_REPLY = "PostReply";
    public static final String POST_COMMENTS = "PostComments";

    public static final String COMMENT_REPLY = "PostCommentsReplyToComment";

    public static final String JOURNAL_MAIN_PAGE = "JournalMainPage";

    public static final String POST_MAIN_PAGE = "PostMainPage";

    public static final String TAG_LIST = "JournalTagList";

    /**
     * One XML-RPC client for the API endpoint, shared by every request method; each call builds a
     * fresh XMLRPCMethod around it.
     */
    public static final XMLRPCClient client = new XMLRPCClient(Constants.LJ_API_URL);
    /**
     * Built by setService; signing methods cast it to OAuth10aServiceImpl, so it must be set
     * before any call made while a token is held.
     */
    public static OAuthService service;
    public static Token requestToken;
    public static Verifier verifier;
    /**
     * When non-null, request methods sign their calls and flurryLogEvent reports the user as
     * logged in; change it through setAccessToken so the stored copy stays in step.
     */
    public static Token accessToken;
    /**
     * Filled by login with the username, or with the identity display name for external
     * identities; emptied by logout.
     */
    public static String userName = "";
    /**
     * Set by getUserpic from the response's defaultpicurl.
     */
    public static String userPic = "";
    /**
     * Set by login from identity_type; flurryLogEvent maps it to a login-service label.
     */
    public static String identityType ="";
    public static boolean loadImages = true;

    public static boolean updateEntriesLocker = false;
    public static int currentItemEventList = 0;

    /**
     * Key, inside the LJ_JOURNAL preferences file, under which setAccessToken stores the token as
     * Gson JSON.
     */
    public static final String TOKEN_PREF = "accessToken";
    public static final String AUTH_SERVICE_PREF = "authService";

    /**
     * Ends the session by overwriting the stored token, emptying the user fields and removing
     * every WebView cookie, so later calls go out unsigned.
     */
    public static void logout() {
        setAccessToken(null);
        userName = "";
        userPic = "";
        identityType="";
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Updates the in-memory token and persists it with commit(), which writes synchronously; a
     * null token is stored as Gson's JSON for null rather than removing the key.
     */
    public static void setAccessToken(Token accessToken) {
        DataManager.accessToken = accessToken;
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.LJ_JOURNAL, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString(TOKEN_PREF, gson.toJson(accessToken));
        editor.commit();
    }

    public static void setService() {
        DataManager.service = new ServiceBuilder()
                .provider(LiveJournalApi.class)
                .apiKey(Constants.LJ_OAUTH_CONSUMER_KEY)
                .apiSecret(Constants.LJ_OAUTH_CONSUMER_SECRET)
                .signatureType(SignatureType.Header)
                .callback("ljreader://authorized")
                .build();
    }

    /**
     * Uses the shared context, which must already be set.
     */
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(DataManager.context);
    }

    /**
     * Returns true whenever the system reports an active network entry; the connected state of
     * that network is not examined.
     */
    public static boolean isNetworkAvailable(Context cntx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public static LJLink matchLivejournalLink(String externalUrl) {
        Pattern hostPattern;
        Pattern postPattern;
        Pattern threadPattern;
        Matcher hostMatcher;
        Matcher postMatcher;
        Matcher threadMatcher;

        String host;
        String journal;
        String id;

        // The host must come first and use http; group 1, the subdomain, is taken as the journal
        // name.
        hostPattern = Pattern.compile("^http://([a-z0-9_\\-]+)\\.livejournal.com", Pattern.DOTALL
                | Pattern.CASE_INSENSITIVE);
        // Group 1 is taken as the post id; it may hold letters, underscores or dashes, and
        // Long.parseLong below throws NumberFormatException unless it is all digits.
        postPattern = Pattern.compile("/([a-z0-9_\\-]+).html", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        // The thread id is read only from a ?thread= query parameter.
        threadPattern = Pattern.compile("\\?thread=(\\d+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        hostMatcher = hostPattern.matcher(externalUrl);
        LJLink model = new LJLink();
        if (hostMatcher.find()) {
            host = hostMatcher.group(0);
            journal = hostMatcher.group(1);
            // The www subdomain is treated as no journal.
            if ("www".equals(journal)) {
                model.setLJLink(false);
            } else {
                // A journal host alone makes a link; post and thread ids are added only when
                // found.
                model.setLJLink(true);
                model.setJournal(journal);
                postMatcher = postPattern.matcher(externalUrl);
                threadMatcher = threadPattern.matcher(externalUrl);
                if (postMatcher.find()) {
                    // A thread id is taken only together with a post id; a ?thread= parameter
                    // without a .html path is ignored.
                    if (threadMatcher.find()) {
                        id = postMatcher.group(1);
                        model.setLJLink(true);
                        model.setJournal(journal);
                        model.setPostExternalID(Long.parseLong(id));
                        model.setThreadExternalID(Long.parseLong(threadMatcher.group(1)));
                    } else {
                        id = postMatcher.group(1);
                        model.setLJLink(true);
                        model.setJournal(journal);
                        model.setPostExternalID(Long.parseLong(id));
                    }
                }
            }
        } else {
            model.setLJLink(false);
        }
        return model;
    }

    /**
     * Looks up the URL template for the embed type and substitutes the id for ':id'; for example,
     * a template ending in /:id.jpg with id 42 ends in /42.jpg.
     */
    public static String getEmbedThumbnailById(String type, String embedId) throws IOException, JSONException {
        String urlTemplate = Constants.LJ_EMBEDS_FAST_THUMBNAILS.get(type);
        return urlTemplate.replace(":id", embedId);
    }

    /**
     * Getting the events with a chosen tag
     *
     * @param itemShow  how many events receive
     * @param skip      How many events to skip.
     * @param tags      tags
     * @param callback  callback
     */
    @SuppressWarnings("unchecked")
    public static void getEventsByTag(int itemShow, String skip, String tags, final XMLRPCMethodCallback callback) {
        // Always reads the default journal; here skip is a count of events to pass over, which is
        // how the tag selection uses it.
        getEvents(itemShow, skip, Constants.LJ_JOURNAL, tags, callback);
    }

    /**
     * Receive events of the default journal
     *
     * @param itemShow  Number of events to receive
     * @param skip      Date before which events are shown
     * @param callback  callback
     */
    @SuppressWarnings("unchecked")
    public static void getEvents(int itemShow, String skip, final XMLRPCMethodCallback callback) {
        getEvents(itemShow, skip, Constants.LJ_JOURNAL, null, callback);
    }

    /**
     * Receives events of a journal
     *
     * @param itemShow   Number of events to receive
     * @param skip       Date before which events are shown
     * @param callback   callback
     * @param journal    journal
     */
    @SuppressWarnings("unchecked")
    public static void getEvents(int itemShow, String skip, String journal, final XMLRPCMethodCallback callback) {
        getEvents(itemShow, skip, journal, null, callback);
    }

    /**
     * Receives events of a journal
     *
     * @param itemShow Number of events to receive
     * @param skip     How many events to skip when selecting by tags,
     *                 otherwise the date before which events are shown.
     *                 If skip is null - shows latest
     * @param callback Callback
     * @param journal  journal
     * @param tags     tags to select by, or null for the latest events
     */
    public static void getEvents(int itemShow, String skip, final String journal, String tags, final XMLRPCMethodCallback callback) {
        // A postId of -1 means no single post, so the tag or lastn selection applies.
        getEvents(itemShow, skip, journal, tags, -1, callback);
    }

    /**
     * Receives events of a journal, or with a postId other than -1 (the ditemid of its links) that one event
     */
    @SuppressWarnings("unchecked")
    public static void getEvents(int itemShow, String skip, final String journal, String tags, long postId, final XMLRPCMethodCallback callback) {
        // The wrapped callback converts the events array into EventModel objects in server order
        // and passes the array on; message and error callbacks are forwarded unchanged, all tagged
        // GET_EVENTS_REQUEST.
        XMLRPCMethod method = new XMLRPCMethod(client, GET_EVENTS_REQUEST,
                new XMLRPCMethodCallback() {
                    @Override
                    public void onResponseReceived(Object response, String methodName) {
                        // Expects a map holding an events array; numeric fields are cast straight
                        // to Integer, so a value of another type throws ClassCastException inside
                        // this callback.
                        HashMap<String, Object> result = ((HashMap<String, Object>) response);
                        Object[] evs = (Object[]) result.get("events");
                        EventModel[] events = new EventModel[evs.length];
                        for (int i = 0; i < evs.length; i++) {
                            HashMap<String, Object> props = (HashMap<String, Object>) evs[i];
                            EventModel ev = new EventModel();
                            ev.setEventtime(Utils.toStr(props.get("eventtime")));
                            ev.setLogtime(Utils.toStr(props.get("logtime")));
                            ev.setReply_count((Integer) props.get("reply_count"));
                            ev.setSubject(props.get("subject"));
                            ev.setEvent(props.get("event"));
                            ev.setPoster(Utils.toStr(props.get("poster")));
                            ev.setDitemid((Integer) props.get("ditemid"));
                            ev.setItemid((Integer) props.get("itemid"));
                            ev.setAnum((Integer) props.get("anum"));
                            ev.setUrl(Utils.toStr(props.get("url")));
                            ev.setProps((HashMap<String, Object>) props.get("props"));
                            ev.setEvent_timestamp((Integer) props.get("event_timestamp"));
                            ev.setCan_comment((Integer) props.get("can_comment"));
                            // The sync time is taken locally when the response is parsed, not read
                            // from the server.
                            ev.setSynctime(Utils.getTime());
                            ev.setPostername(Utils.toStr(props.get("postername")));
                            ev.setOriginalEntryUrl(Utils.toStr(props.get("original_entry_url")));
                            events[i] = ev;
                        }
                        callback.onResponseReceived(events, GET_EVENTS_REQUEST);
                    }

                    @Override
                    public void onResponseReceived(Object errorMsg) {
                        callback.onResponseReceived(errorMsg, GET_EVENTS_REQUEST);
                    }

                    @Override
                    public void onErrorReceived(Object response, String methodName) {
                        callback.onErrorReceived(response, GET_EVENTS_REQUEST);
                    }
                }
        );
        // The selection mode is chosen in priority order: tags win over postId, and postId wins
        // over the lastn default. skip is sent as skip for tags and as beforedate for lastn, and
        // is dropped for a single post.
        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);
        if (tags != null) {
            argsMap.put("selecttype", "tag");
            argsMap.put("tags", tags);
            if (skip != null) {
                argsMap.put("skip", skip);
            }
        } else if (postId != -1) {
            argsMap.put("selecttype", "one");
            // The server item id is postId shifted right by eight bits, which drops the low byte;
            // for example, post 12345 gives itemid 48, since 12345 / 256 = 48.2.
            argsMap.put("itemid", (int) (postId >> 8));
        } else {
            argsMap.put("selecttype", "lastn");
            if (skip != null) {
                argsMap.put("beforedate", skip);
            }
        }
        // itemshow and usejournal are sent in every mode.
        argsMap.put("itemshow", itemShow);
        argsMap.put("usejournal", journal);
        argsMap.put("get_video_ids", true);
        // The argument map goes as the single positional parameter of the XML-RPC call.
        method.call(new Object[]{argsMap});
    }

    /**
     * Gets comments of an entry in the default journal
     *
     * @param jitemid   Journal item id
     * @param dtalkid   id of comment
     * @param page      Number of page
     * @param pageSize  Number of comments for one page
     * @param callback  Callback
     */
    @SuppressWarnings("unchecked")
    public static void getComments(int jitemid, String dtalkid, int page, int pageSize, final XMLRPCMethodCallback callback) {
        // Uses the default journal.
        getComments(jitemid, dtalkid, page, pageSize, Constants.LJ_JOURNAL, callback);
    }

    /**
     * Gets comments of an entry in a journal
     *
     * @param jitemid   Journal item id
     * @param dtalkid   id of comment
     * @param page      Number of page
     * @param pageSize  Number of comments for one page
     * @param journal   Journal from which to receive comments
     * @param callback  Callback
     */
    @SuppressWarnings("unchecked")
    public static void getComments(int jitemid, String dtalkid, int page, int pageSize, final String journal, final XMLRPCMethodCallback callback) {
        // The wrapped callback turns the paged response into a CommentsListModel, keeping the
        // comments array unparsed, and forwards it tagged GET_COMMENTS_REQUEST.
        XMLRPCMethod method = new XMLRPCMethod(client, GET_COMMENTS_REQUEST,
                new XMLRPCMethodCallback() {
                    @Override
                    public void onResponseReceived(Object response, String methodName) {
                        HashMap<String, Object> responseList = ((HashMap<String, Object>) response);
                        CommentsListModel commentsList = new CommentsListModel();
                        // A page_size sent as a String is treated as no paged data: only page size
                        // 0 is set and every other field keeps its CommentsListModel default, so
                        // callers can test for a zero page size.
                        if (responseList.get("page_size") instanceof String) {
                            commentsList.setPage_size(0);
                        } else {
                            commentsList.setPage_size((Integer) responseList.get("page_size"));
                            commentsList.setTopitem_first((Integer) responseList.get("topitem_first"));
                            commentsList.setItems((Integer) responseList.get("items"));
                            commentsList.setPage((Integer) responseList.get("page"));
                            commentsList.setPages((Integer) responseList.get("pages"));
                            commentsList.setTopitems((Integer) responseList.get("topitems"));
                            commentsList.setTopitem_last((Integer) responseList.get("topitem_last"));
                            commentsList.setSkip((Integer) responseList.get("skip"));
                            commentsList.setItemshow((Integer) responseList.get("itemshow"));
                            commentsList.setComments((Object[]) responseList.get("comments"));
                        }
                        callback.onResponseReceived(commentsList, GET_COMMENTS_REQUEST);
                    }

                    @Override
                    public void onResponseReceived(Object response) {
                        callback.onResponseReceived(response, GET_COMMENTS_REQUEST);
                    }

                    @Override
                    public void onErrorReceived(Object response, String methodName) {
                        callback.onErrorReceived(response, GET_COMMENTS_REQUEST);
                    }
                });
        // Comments are requested in list format with the detailed expand strategy, extra data and
        // a computed count; page and page_size pick the page, and dtalkid is added only when one
        // comment is targeted.
        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);
        argsMap.put("journal", journal);
        argsMap.put("ditemid", jitemid);
        if (dtalkid != null) {
            argsMap.put("dtalkid", dtalkid);
        }
        argsMap.put("expand_strategy", "detailed");
        argsMap.put("extra", true);
        argsMap.put("page_size", pageSize);
        argsMap.put("page", page);
        argsMap.put("format", "list");
        argsMap.put("calculate_count", true);
        method.call(new Object[]{argsMap});
    }

    /**
     * Method of adding a comment to the event
     *
     * @param jitemid   Journal item id
     * @param text      text of comment
     * @param dtalkid   id of comment
     * @param callback  callback
     */
    @SuppressWarnings("unchecked")
    public static void addComment(int jitemid, String text, String dtalkid, final XMLRPCMethodCallback callback) {
        // The wrapped callback forwards the raw result map without parsing it.
        XMLRPCMethod method = new XMLRPCMethod(client, ADD_COMMENT_REQUEST,
                new XMLRPCMethodCallback() {
                    @Override
                    public void onResponseReceived(Object response, String methodName) {
                        HashMap<String, Object> result = ((HashMap<String, Object>) response);
                        callback.onResponseReceived(result, ADD_COMMENT_REQUEST);
                    }

                    @Override
                    public void onResponseReceived(Object errorMsg) {
                        callback.onResponseReceived(errorMsg, ADD_COMMENT_REQUEST);
                    }

                    @Override
                    public void onErrorReceived(Object response, String methodName) {
                        callback.onErrorReceived(response, ADD_COMMENT_REQUEST);
                    }
                });
        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);
        // Always posts in the default journal, sending jitemid as ditemid.
        argsMap.put("journal", Constants.LJ_JOURNAL);
        argsMap.put("ditemid", jitemid);
        // When replying to a comment, dtalkid is converted by Utils.fromStr and sent as parent.
        if (dtalkid != null) {
            argsMap.put("parent", Utils.fromStr(dtalkid));
        }
        argsMap.put("body", text);

        // Signing comes before call so the signature goes with this request; with no token the
        // comment is sent unsigned and without auth_method.
        if (accessToken != null) {
            method.signRequest(accessToken, (OAuth10aServiceImpl) service);
            argsMap.put("auth_method", "oauth");
        }

        method.call(new Object[]{argsMap});
    }

    /**
     * Login in LJ
     * Gets user info and check if authorized
     *
     * @param callback Callback
     */
    @SuppressWarnings("unchecked")
    public static void login(final XMLRPCMethodCallback callback) {
        // Reads the current user's info; the callback stores userName and identityType in the
        // shared static fields before reporting userName to the caller.
        XMLRPCMethod method = new XMLRPCMethod(client, LOGIN_REQUEST,
                new XMLRPCMethodCallback() {
                    @Override
                    public void onResponseReceived(Object response, String methodName) {
                        HashMap<String, Object> userInfo = ((HashMap<String, Object>) response);
                        // When identity_url is empty the plain username is used; when it is set,
                        // identity_display is used instead.
                        if (Utils.toStr(userInfo.get("identity_url")).equals("")) {
                            userName = Utils.toStr(userInfo.get("username"));
                        } else {
                            userName = Utils.toStr(userInfo.get("identity_display"));
                        }
                        identityType = Utils.toStr(userInfo.get("identity_type"));
                        callback.onResponseReceived(userName, LOGIN_REQUEST);
                    }

                    @Override
                    public void onResponseReceived(Object errorMsg) {
                        callback.onResponseReceived(errorMsg, LOGIN_REQUEST);
                    }

                    @Override
                    public void onErrorReceived(Object response, String methodName) {
                        callback.onErrorReceived(response, LOGIN_REQUEST);
                    }
                });

        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);

        if (accessToken != null) {
            method.signRequest(accessToken, (OAuth10aServiceImpl) service);
            argsMap.put("auth_method", "oauth");
        }

        method.call(new Object[]{argsMap});
    }

    /**
     * Gets userpic
     *
     * @param callback Callback
     */
    @SuppressWarnings("unchecked")
    public static void getUserpic(final XMLRPCMethodCallback callback) {
        // The callback caches defaultpicurl in userPic and forwards only that URL.
        XMLRPCMethod method = new XMLRPCMethod(client, GET_USERPICS_REQUEST,
                new XMLRPCMethodCallback() {
                    @Override
                    public void onResponseReceived(Object response, String methodName) {
                        HashMap<String, Object> userpics = ((HashMap<String, Object>) response);
                        userPic = Utils.toStr(userpics.get("defaultpicurl"));
                        callback.onResponseReceived(userPic, GET_USERPICS_REQUEST);
                    }

                    @Override
                    public void onResponseReceived(Object errorMsg) {
                        callback.onResponseReceived(errorMsg, GET_USERPICS_REQUEST);
                    }

                    @Override
                    public void onErrorReceived(Object response, String methodName) {
                        callback.onErrorReceived(response, GET_USERPICS_REQUEST);
                    }
                }
        );

        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);

        if (accessToken != null) {
            method.signRequest(accessToken, (OAuth10aServiceImpl) service);
            argsMap.put("auth_method", "oauth");
        }

        method.call(new Object[]{argsMap});
    }

    /**
     * Method of sending completed registration id and other data for GCM
     *
     * @param regId     Registration id
     * @param callback  callback
     */
    @SuppressWarnings("unchecked")
    public static void sendRegId(String regId, final XMLRPCMethodCallback callback) {
        // Registers the device for push notifications; the callback only logs and forwards the raw
        // result.
        XMLRPCMethod method = new XMLRPCMethod(client, SEND_REGISTRATION_ID_GCM, new XMLRPCMethodCallback() {
            @Override
            public void onResponseReceived(Object response, String methodName) {
                HashMap<String, Object> responseList = ((HashMap<String, Object>) response);
                Utils.log("sendregId COMPLETE");
                callback.onResponseReceived(responseList, SEND_REGISTRATION_ID_GCM);
            }

            @Override
            public void onResponseReceived(Object response) {
                Utils.log("sendregId COMPLETE");
                callback.onResponseReceived(response, SEND_REGISTRATION_ID_GCM);
            }

            @Override
            public void onErrorReceived(Object response, String methodName) {
                Utils.log("sendregId ERROR");
                callback.onErrorReceived(response, SEND_REGISTRATION_ID_GCM);
            }
        });

        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);
        // The device is identified by package name, platform, the default journal as only_user and
        // ANDROID_ID; the registration id is sent twice, as registrationid and as optional_data.
        argsMap.put("app_name", context.getPackageName());
        argsMap.put("platform", "android");
        argsMap.put("registrationid", regId);
        argsMap.put("only_user", Constants.LJ_JOURNAL);
        argsMap.put("optional_data", regId);

        // ANDROID_ID is read from the system secure settings; sendSubscriptions and unregPush read
        // the same value.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        argsMap.put("deviceid", deviceId);

        if (accessToken != null) {
            method.signRequest(accessToken, (OAuth10aServiceImpl) service);
            argsMap.put("auth_method", "oauth");
        }

        Utils.log("1: registration id - " + (regId != null ? "present" : "null"));
        Utils.log("1: deviceId - " + deviceId);
        method.call(new Object[]{argsMap});
    }

    /**
     * Method sends other data for adding subscription in the LJ
     *
     * @param regId     Registration id, sent as optional_data
     * @param callback  Callback
     */
    @SuppressWarnings("unchecked")
    public static void sendSubscriptions(String regId, final XMLRPCMethodCallback callback) {
        // Subscribes the device to new-entry and comment-reply events for the default journal,
        // identifying it with the same fields as sendRegId.
        XMLRPCMethod method = new XMLRPCMethod(client, SEND_PUSHSUBSCRIPTIONS_GCM, new XMLRPCMethodCallback() {
            @Override
            public void onResponseReceived(Object response, String methodName) {
                HashMap<String, Object> responseList = ((HashMap<String, Object>) response);
                Utils.log("sendSubscriptions COMPLETE");
                callback.onResponseReceived(responseList, SEND_PUSHSUBSCRIPTIONS_GCM);
            }

            @Override
            public void onResponseReceived(Object response) {
                callback.onResponseReceived(response, SEND_PUSHSUBSCRIPTIONS_GCM);
            }

            @Override
            public void onErrorReceived(Object response, String methodName) {
                Utils.log("sendSubscriptions ERROR");
                callback.onErrorReceived(response, SEND_PUSHSUBSCRIPTIONS_GCM);
            }
        });

        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);
        argsMap.put("only_user", Constants.LJ_JOURNAL);

        if (accessToken != null) {
            method.signRequest(accessToken, (OAuth10aServiceImpl) service);
            argsMap.put("auth_method", "oauth");
        }

        argsMap.put("platform", "android");
        argsMap.put("optional_data", regId);
        argsMap.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        argsMap.put("app_name", context.getPackageName());

        // Each subscription is a map of action, event and journal, and both target LJ_JOURNAL.
        HashMap<String, Object> newEntrySubscription = new HashMap<String, Object>();
        newEntrySubscription.put("action", "subscribe");
        newEntrySubscription.put("event", "JournalNewEntry");
        newEntrySubscription.put("journal", Constants.LJ_JOURNAL);

        HashMap<String, Object> commentReplySubscription = new HashMap<String, Object>();
        commentReplySubscription.put("action", "subscribe");
        commentReplySubscription.put("event", "CommentReply");
        commentReplySubscription.put("journal", Constants.LJ_JOURNAL);

        // Sent as an XML-RPC array of structs.
        argsMap.put("events", new HashMap[]{newEntrySubscription, commentReplySubscription});

        method.call(new Object[]{argsMap});
    }

    /**
     * Unregisters this device from push notifications in LJ
     *
     * @param callback  callback
     */
    @SuppressWarnings("unchecked")
    public static void unregPush(final XMLRPCMethodCallback callback) {
        // Removes the device's push registration, sending the same identifying fields as sendRegId
        // but no registration id.
        XMLRPCMethod method = new XMLRPCMethod(client, UNREG_PUSHSUBSCRIPTION_GCM, new XMLRPCMethodCallback() {
            @Override
            public void onResponseReceived(Object response, String methodName) {
                HashMap<String, Object> responseList = ((HashMap<String, Object>) response);
                Utils.log("unregPush COMPLETE");
                callback.onResponseReceived(responseList, UNREG_PUSHSUBSCRIPTION_GCM);
            }

            @Override
            public void onResponseReceived(Object response) {
                Utils.log("unregPush COMPLETE");
                callback.onResponseReceived(response, UNREG_PUSHSUBSCRIPTION_GCM);
            }

            @Override
            public void onErrorReceived(Object response, String methodName) {
                Utils.log("unregPush ERROR");
                callback.onErrorReceived(response, UNREG_PUSHSUBSCRIPTION_GCM);
            }
        });
        Map<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("ver", 1);
        argsMap.put("app_name", context.getPackageName());
        argsMap.put("platform", "android");
        argsMap.put("only_user", Constants.LJ_JOURNAL);
        argsMap.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        if (accessToken != null) {
            method.signRequest(accessToken, (OAuth10aServiceImpl) service);
            argsMap.put("auth_method", "oauth");
        }

        method.call(new Object[]{argsMap});
    }

    /**
     * Builds a fixed set of user and app fields and then adds the caller's subparams. putAll runs
     * last, so a caller key such as sm_app_language replaces the default value; a null subparams
     * adds nothing.
     */
    public static void flurryLogEvent(String event, Map<String, String> subparams) {
        HashMap<String, String> params =new HashMap<String, String>();

        // Login status follows accessToken alone; userName is used as it stands, so an empty name
        // is still hashed and encrypted.
        if (DataManager.accessToken != null) {
            // sm_vd_id is the Base64 of the bytes of the MD5 helper's string result for the user
            // name.
            String userIdHash = Base64.encodeToString(Utils.md5(DataManager.userName).getBytes(), Base64.DEFAULT);
            // sm_vd_encrypted is the Base64 of Utils.rsa applied to the user name with the inline
            // modulus and exponent strings.
            String userNameEncoded = Base64.encodeToString(Utils.rsa(DataManager.userName, "BD3C41A936FE84B40172B9077681BBB4EB28DA5FCEF75C1E7A6AF33BA5116C34D28EE556223F7E983BC64A1AA76087AAE3DE5A0A77B22CC423C9FB1EC7C4D1C3", "10001"),Base64.DEFAULT);
            params.put("sm_vd_id", userIdHash);
            params.put("sm_vd_encrypted", userNameEncoded);
            // Maps the identityType set by login to a service label through FLURRY_LOGIN_SERVICE.
            params.put("sm_vd_log_in_service",Constants.FLURRY_LOGIN_SERVICE.get(DataManager.identityType));
            params.put("sm_vd_login_status","login");
        } else {
            params.put("sm_vd_id", "undef");
            params.put("sm_vd_encrypted", "undef");
            params.put("sm_vd_log_in_service","undef");
            params.put("sm_vd_login_status","logout");
        }

        // The version name is added only when context is set; if the package is not found, the
        // stack trace is printed and the field is left out.
        try {
            if (DataManager.context != null) {
                params.put("sm_app_version", DataManager.context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Checks the Wi-Fi state through the shared context.
        if (NetChecker.isWifi(context)) {
            params.put("sm_app_load_data_via_wifi", "yes");
        } else {
            params.put("sm_app_load_data_via_wifi", "no");
        }

        params.put("sm_app_language","Russian");
        if (subparams != null) {
            params.putAll(subparams);
        }
        FlurryAgent.logEvent(event, params);
    }
}
