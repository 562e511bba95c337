/*
 * Drives the comments screen end to end against the test journal server. Entries are fetched
 * through the app's own getevents call and opened with the intent the comments button builds. Each
 * screen is checked by reading the HTML its WebView last loaded. Link taps are reproduced by
 * calling the WebView client's shouldOverrideUrlLoading, and child activities are launched from
 * the intents their parent started, with their results handed back through receiveResult. The
 * database and the server are read directly to confirm what was stored or posted, and each test
 * first resets DataManager's static sign-in state.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.galrirex.ibigdan.activity.AddCommentActivity;
import com.galrirex.ibigdan.activity.CommentsActivity;
import com.galrirex.ibigdan.activity.OAuthActivity;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.fragment.DialogComment;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.widget.CommentsLevelView;

import org.junit.Before;
import org.junit.Test;
import org.scribe.model.Token;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import stub.journal.JournalServer;

public class CommentsTest extends AppTest {

    @Before
    public void setUp() {
        // DataManager keeps its context and token in static fields; clearing the token makes each
        // test start signed out unless it seeds a token itself.
        DataManager.context = app();
        DataManager.accessToken = null;
    }

    @Test
    public void commentsComeFromServerPagedStoredAndThreadLinkOpensNestedLevel() {
        CommentsActivity a = launch(comments(entry(4176)));
        // page 1: the first 20 of 25 top-level comments (134..156) with their replies
        waitFor(() -> html(a).contains("id=\"c156\""));
        // c157 is the first top-level comment of the second page, so its absence shows the first
        // load stopped at the page size.
        assertFalse(html(a).contains("id=\"c157\""));
        // Twenty-three stored comments are ids 134 through 156, which page one shows as top-level
        // comments and replies together; waiting here also covers the store finishing after the
        // page is drawn.
        waitFor(() -> DatabaseAdapter.getComments(app(), 4176, null).size() == 23);

        // Reaching the bottom asks for the next page, whose comments arrive through
        // LJ.appendComment script calls rather than a page reload, so the wait checks the last
        // loaded URL for comment 161.
        scrollToBottom(a.mWebView);
        waitFor(() -> shadowOf(a.mWebView).getLastLoadedUrl().startsWith("javascript:LJ.appendComment(")
                && shadowOf(a.mWebView).getLastLoadedUrl().contains("\"externalId\":\"161\""));
        // 28 stored is the 23 from page one plus the 5 from page two, ids 134 through 161.
        waitFor(() -> DatabaseAdapter.getComments(app(), 4176, null).size() == 28);

        // each of a comment's YouTube videos shows its own preview
        CommentsActivity videos = launch(comments(entry(3553)));
        // Waiting for the second preview and then asserting the first shows both are in the same
        // page.
        waitFor(() -> html(videos).contains("img.youtube.com/vi/video2/0.jpg"));
        assertTrue(html(videos).contains("img.youtube.com/vi/video1/0.jpg"));

        // a reply below level 3 comes folded: its link opens the thread whole, one level down
        CommentsActivity thread = openFoldedThread(launch(comments(entry(3590))));
        waitFor(() -> html(thread).contains(body(3590, 130)));
        // The padding and the two bars are what this nested level is expected to show; levelBars
        // also asserts that the bars are centred.
        assertEquals(13, thread.findViewById(R.id.commentFrame).getPaddingTop());
        assertEquals(2, levelBars(thread));
        // The level view is the last child of the content frame, which levelBars relies on too.
        ViewGroup content = (ViewGroup) thread.findViewById(android.R.id.content);
        ((CommentsLevelView) content.getChildAt(content.getChildCount() - 1)).setCount(2);   // set again once laid out
        assertEquals(2, levelBars(thread));
    }

    /** Waits for the page's one folded thread and opens it from its link. */
    static CommentsActivity openFoldedThread(CommentsActivity a) {
        // The folded reply appears only as a link to its thread, so its body must be absent until
        // the thread is opened.
        waitFor(() -> html(a).contains("ljreader://postComments/130"));
        assertFalse(html(a).contains(body(3590, 130)));
        // Calling the client directly reproduces a tap on the link; the activity answers by
        // starting a nested comments screen.
        shadowOf(a.mWebView).getWebViewClient().shouldOverrideUrlLoading(a.mWebView, "ljreader://postComments/130");
        Intent next = nextStarted();
        // The started intent carries the level the nested screen draws, here 2.
        assertEquals(2, next.getIntExtra("commentLevel", 0));
        return launch(next);
    }

    @Test
    public void offlineCommentsComeFromDatabaseOnceAndEmptyEntryShowsLabel() {
        // Entry 3590 has one folded thread and 3883 has no comments, which the checks below rely
        // on.
        EventModel folded = entry(3590), none = entry(3883);
        CommentsActivity thread = openFoldedThread(launch(comments(folded)));
        // Opening the thread stores its one comment under the parent key "130", apart from the
        // entry's top level, which is read with a null key.
        waitFor(() -> DatabaseAdapter.getComments(app(), 3590, "130").size() == 1);
        CommentsActivity again = launch(comments(folded));   // replaces the stored top level alone
        waitFor(() -> html(again).contains("id=\"c133\""));
        CommentsActivity empty = launch(comments(none));
        waitFor(() -> html(empty).contains("No comments yet"));

        // From here no network is active, so each screen must build its page from the database.
        goOffline();
        CommentsActivity offline = launch(comments(folded));
        waitFor(() -> html(offline).contains("id=\"c133\""));
        // Splitting on the anchor and subtracting one counts its occurrences: text holding it once
        // splits into two parts, giving 1, so the stored thread comment is not shown twice.
        assertEquals(1, html(offline).split("id=\"c130\"").length - 1);
        assertEquals(app().getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
        // Relaunching the thread's own intent offline must show its stored comment.
        CommentsActivity offlineThread = launch(thread.getIntent());
        waitFor(() -> html(offlineThread).contains(body(3590, 130)));
    }

    @Test
    public void postedCommentAndReplyAreSignedStoredAndAppended() {
        // A seeded token plus setService puts DataManager in the signed-in state, so the comment
        // box opens the editor directly.
        DataManager.accessToken = new Token("seeded-access-token", "x");
        DataManager.setService();
        CommentsActivity a = launch(comments(entry(1465)));
        waitFor(() -> html(a).contains("id=\"c110\""));

        a.mEdit.performClick();
        // The editor is started for a result; the test launches it from that intent and later
        // feeds its result back by hand.
        ShadowActivity.IntentForResult write = shadowOf(a).getNextStartedActivityForResult();
        AddCommentActivity add = launch(write.intent);
        add.mEdit.setText("First visit here");
        post(add);
        waitFor(add::isFinishing);
        // The last comment the server holds for the entry is taken as the one just posted.
        List<JournalServer.Comment> stored = server.comments("ibigdan", 1465);
        JournalServer.Comment comment = stored.get(stored.size() - 1);
        assertEquals("First visit here", comment.text);
        // The editor's result carries the new comment's server id as dtalkid, and that result is
        // handed to the comments screen below.
        assertEquals(String.valueOf(comment.id), shadowOf(add).getResultIntent().getStringExtra("dtalkid"));
        shadowOf(a).receiveResult(write.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> shadowOf(a.mWebView).getLastLoadedUrl().startsWith("javascript:LJ.appendComment(")
                && shadowOf(a.mWebView).getLastLoadedUrl().contains("First visit here"));

        // The number in writeComment names the comment being answered, 109 here.
        shadowOf(a.mWebView).getWebViewClient().shouldOverrideUrlLoading(a.mWebView, "ljreader://writeComment/109/");
        ShadowActivity.IntentForResult replyTo = shadowOf(a).getNextStartedActivityForResult();
        AddCommentActivity reply = launch(replyTo.intent);
        // The button shows the parent comment in a dialog tagged "comment"; idling the looper lets
        // the fragment transaction run before the lookup.
        reply.mAddCommentBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogComment parent = (DialogComment) reply.getSupportFragmentManager().findFragmentByTag("comment");
        WebView parentView = (WebView) parent.getDialog().findViewById(R.id.webview_comment_single);
        assertTrue(shadowOf(parentView).getLastLoadDataWithBaseURL().data.contains(body(1465, 109)));
        reply.mEdit.setText("A reply to you");
        post(reply);
        waitFor(reply::isFinishing);
        stored = server.comments("ibigdan", 1465);
        // p holds the parent id on the server, so 109 shows the reply was posted as an answer to
        // that comment.
        assertEquals(109, stored.get(stored.size() - 1).p);
        shadowOf(a).receiveResult(replyTo.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        waitFor(() -> shadowOf(a.mWebView).getLastLoadedUrl().contains("A reply to you"));
        // A reply to a top-level comment is appended one level deeper, at level 2.
        assertTrue(shadowOf(a.mWebView).getLastLoadedUrl().contains("\"level\":2"));
    }

    @Test
    public void signedOutCommentBoxSignsInFirstRegistersPushAndEmptyPostSendsNothing() throws ReflectiveOperationException {
        // Clearing the static instance makes the helper be created again, so push registration
        // runs as on a fresh start.
        Field helper = GCMHelper.class.getDeclaredField("instance");   // the app's push helper, new as on a fresh start
        helper.setAccessible(true);
        helper.set(null, null);
        // Push notifications are switched on so that registration is expected after sign-in.
        app().getSharedPreferences(Constants.LJ_JOURNAL, 0).edit().putBoolean("pushNotification", true).commit();
        CommentsActivity a = launch(comments(entry(1465)));
        a.mEdit.performClick();
        // Without a token the comment box starts sign-in first, for a result.
        ShadowActivity.IntentForResult auth = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OAuthActivity.class.getName(), auth.intent.getComponent().getClassName());

        DataManager.accessToken = new Token("seeded-access-token", "x");   // as OAuthActivity saves it
        DataManager.setService();
        // After sign-in succeeds the screen goes on to the editor and starts push registration as
        // a service.
        shadowOf(a).receiveResult(auth.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult write = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AddCommentActivity.class.getName(), write.intent.getComponent().getClassName());
        Intent[] registration = new Intent[1];
        waitFor(() -> (registration[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration[0].getAction());

        // The count before posting lets the last assertion prove nothing reached the server.
        int before = server.comments("ibigdan", 1465).size();
        AddCommentActivity add = launch(write.intent);
        // Text of spaces alone counts as empty: the editor shows a toast and stays open.
        add.mEdit.setText("   ");
        post(add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.comment_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(before, server.comments("ibigdan", 1465).size());
    }

    /** Taps the Post item of the screen's options menu. */
    static void post(AddCommentActivity add) {
        // The activity fills the menu itself through onCreatePanelMenu, so item 0 is whatever it
        // adds first, which these tests take to be Post.
        RoboMenu menu = new RoboMenu(add);
        add.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        add.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
    }

    static String body(int ditemid, int dtalkid) {
        // Reads the text from the server's own copy, so assertions compare against exactly what it
        // serves; an id not in the entry fails the test.
        for (JournalServer.Comment c : server.comments("ibigdan", ditemid)) if (c.id == dtalkid) return c.text;
        throw new AssertionError();
    }

    /** The journal's entry as the feed hands it on, from getevents. */
    static EventModel entry(int ditemid) {
        EventModel[][] got = new EventModel[1][];
        // Going through DataManager gives the model the same fields the feed gets; only the
        // two-argument success callback records the batch, and an error fails the test.
        DataManager.getEvents(16, null, new XMLRPCMethodCallback() {
            public void onResponseReceived(Object obj, String method) { got[0] = (EventModel[]) obj; }
            public void onResponseReceived(Object obj) { }
            public void onErrorReceived(Object error, String method) { fail(String.valueOf(error)); }
        });
        waitFor(() -> got[0] != null);
        // Searches the returned batch for the id and fails if the entry is not in it.
        for (EventModel e : got[0]) if (e.getDitemid() == ditemid) return e;
        throw new AssertionError("no entry " + ditemid);
    }

    /** The intent an entry's comments button starts. */
    static Intent comments(EventModel event) {
        Intent i = new Intent(app(), CommentsActivity.class);
        i.putExtra("hideHint", false);
        i.putExtra("event", event);
        i.putExtra("postId", event.getDitemid());
        i.putExtra("dtalkid", -1);
        return i;
    }

    static String html(CommentsActivity a) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.mWebView).getLastLoadDataWithBaseURL();
        // An empty string until a page is loaded lets waitFor conditions call contains before
        // anything is shown.
        return page == null ? "" : page.data;
    }

    /** Robolectric lays out no page content, so the page's bottom is at scroll 0: report a scroll there. */
    static void scrollToBottom(WebView web) {
        try {
            // onScrollChanged is protected, so reflection calls it on the WebView as if a scroll
            // had happened.
            Method m = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
            m.setAccessible(true);
            m.invoke(web, 0, 0, 0, 0);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** How many bars the level view over the comments draws (runs of columns with drawn pixels), centred. */
    static int levelBars(CommentsActivity a) {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        View level = content.getChildAt(content.getChildCount() - 1);
        assertTrue(level instanceof CommentsLevelView);
        // The view is drawn into a bitmap as wide as itself and 40 pixels high; a column counts as
        // drawn if any of its pixels is non-zero.
        Bitmap drawn = Bitmap.createBitmap(level.getWidth(), 40, Bitmap.Config.ARGB_8888);
        level.draw(new Canvas(drawn));
        int bars = 0, first = -1, last = -1;
        boolean before = false;
        for (int x = 0; x < drawn.getWidth(); x++) {
            boolean column = false;
            for (int y = 0; y < drawn.getHeight(); y++) column |= drawn.getPixel(x, y) != 0;
            // A bar starts where a drawn column follows an undrawn one, so adjacent drawn columns
            // form one bar.
            if (column && !before) bars++;
            if (column) last = x;
            if (column && first < 0) first = x;
            before = column;
        }
        // Centring holds when the margins match, that is first + last + 1 equals the width: for
        // width 100 with drawing from column 40 to 59, 40 + 59 + 1 = 100, a difference of 0, and
        // up to 4 is allowed.
        assertTrue(first + " " + last + " of " + drawn.getWidth(), Math.abs(first + last + 1 - drawn.getWidth()) <= 4);
        return bars;
    }
}
