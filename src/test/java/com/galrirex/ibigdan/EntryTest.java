/*
 * Tests the entry page and saving entries for offline reading. Entries are opened from the feed's
 * rows; each started activity is checked by class and extras through next and then launched. The
 * page is read from the last HTML its content WebView loaded. Links and the page's own requests,
 * such as saving or font scaling, are replayed by calling the WebView and Chrome clients directly.
 * Saved state is checked through the database's local entries and the application's list of saved
 * entries, and offline bodies are checked for images rewritten to local files.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.galrirex.ibigdan.activity.BrowserActivity;
import com.galrirex.ibigdan.activity.CommentsActivity;
import com.galrirex.ibigdan.activity.EventActivity;
import com.galrirex.ibigdan.activity.ForeignJournalActivity;
import com.galrirex.ibigdan.activity.ImageViewerActivity;
import com.galrirex.ibigdan.activity.SearchableActivity;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.fragment.DialogPopup;
import com.galrirex.ibigdan.fragment.EventListFragment;
import com.galrirex.ibigdan.fragment.LocalEventListFragment;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntryTest extends AppTest {

    @Before
    public void reset() {
        // DataManager's lock and current index and the global font scale are static, so they are
        // reset to keep one test's paging or scaling from reaching the next.
        DataManager.updateEntriesLocker = false;
        DataManager.currentItemEventList = 0;
        Constants.scaleType = 1.0f;
    }

    static EventListFragment loadedFeed() {
        EventListFragment feed = FeedTest.feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Ten rows is the first page the feed loads.
        waitFor(() -> feed.getListAdapter().getCount() == 10);
        return feed;
    }

    /** The row the list shows for an adapter position. */
    static View row(EventListFragment feed, int position) {
        ListView list = feed.getListView();
        // List children include headers and start at the first visible row, so the child index is
        // position plus header count minus first visible position: with one header and no
        // scrolling, position 0 is child 1.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    static String page(EventActivity entry) {
        return shadowOf(entry.mContentView).getLastLoadDataWithBaseURL().data;
    }

    static Intent next(Class<?> activity) {
        Intent intent = nextStarted();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static List<EventModel> saved() {
        // With these arguments the query returns only entries marked as saved (local 1), at most
        // ten.
        return DatabaseAdapter.getAllEntries(app(), 10, null, true, false);
    }

    /** A page's own script runs in the template's file origin, with no plugins and no reading of other files. */
    static void assertReadsNoOtherFiles(WebView web) {
        WebSettings settings = web.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.PluginState.OFF, settings.getPluginState());
    }

    @Test
    public void rowOpensEntryPageWithCommentsFontPopupAndLinks() {
        row(loadedFeed(), 0).performClick();
        EventActivity entry = launch(next(EventActivity.class));
        String html = page(entry);
        assertTrue(html.contains("<h1>Sleeping cats in the sun</h1>"));
        // The expected date is built with the app's own formatter, so it matches however that
        // formatter renders it.
        assertTrue(html.contains(Utils.formatDate("2014-05-16 14:52:00", true)));
        assertTrue(html.contains("<div id=\"content\"><p>Sleeping cats in the sun, entry 16.</p>"));
        assertTrue(html.contains(">cats</a><a class=\"tag\" href=\"ljreader://tagTapped/\">nature</a>"));

        // The button shows the entry's comment count, and tapping it starts the comments screen
        // for the entry's ditemid.
        assertEquals("28", entry.mBtnComments.getText().toString());
        entry.mBtnComments.performClick();
        Intent comments = next(CommentsActivity.class);
        assertEquals(4176, comments.getIntExtra("postId", 0));

        // swiped to the second entry: the popup acts on the page shown
        FeedTest.find(entry.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        assertTrue(page(entry).contains("<h1>Short notice</h1>"));
        WebView web = entry.mContentView;
        assertReadsNoOtherFiles(web);
        entry.mBtnComments.getRootView().findViewById(R.id.btn_popup).performClick();
        waitFor(() -> entry.getSupportFragmentManager().findFragmentByTag("Popup") != null);
        DialogPopup popup = (DialogPopup) entry.getSupportFragmentManager().findFragmentByTag("Popup");
        popup.getDialog().findViewById(R.id.popupBtnInc).performClick();
        // The popup does not change the scale itself: it asks the page, which replies through an
        // alert.
        assertEquals("javascript:alert(LJ.increaseFontSize())", shadowOf(web).getLastLoadedUrl());
        // the page answers with the new scale
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "1.1", new JsResult(result -> { }));
        // The alert's message, "1.1", becomes the global scale.
        assertEquals(1.1f, Constants.scaleType, 0.001f);

        // saving an entry with no comments completes
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ljreader://downloadTapped");
        // The page is told the saved state once the save finishes; the entry saved is the one
        // shown after the swipe, 3883, not the first.
        waitFor(() -> "javascript:LJ.setSavedState(2)".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(3883, ((LJReaderApplication) app()).mLocalEntriesList.get(0).getDitemid());

        WebViewClient links = shadowOf(web).getWebViewClient();
        // Links are routed by their form: another journal's home page opens that journal, tags and
        // images use the app's own scheme with the rest of the URL as the extra, and any other
        // http link opens the in-app browser.
        links.shouldOverrideUrlLoading(web, "http://otherjournal.livejournal.com/");
        assertEquals("otherjournal", next(ForeignJournalActivity.class).getStringExtra("journal"));
        links.shouldOverrideUrlLoading(web, "ljreader://tagTapped/cats");
        assertEquals("cats", next(SearchableActivity.class).getStringExtra("findByTag"));
        String image = server.baseUrl() + "/images/1.png";
        links.shouldOverrideUrlLoading(web, "ljreader://imageTapped/" + image);
        assertEquals(image, next(ImageViewerActivity.class).getStringExtra("url"));
        links.shouldOverrideUrlLoading(web, "http://example.com/news");
        assertEquals("http://example.com/news", next(BrowserActivity.class).getStringExtra("url"));
        // a journal post: getevents for that journal opens the linked entry
        links.shouldOverrideUrlLoading(web, "http://ibigdan.livejournal.com/3590.html");
        EventModel post = (EventModel) next(EventActivity.class).getSerializableExtra("event");
        assertEquals(3590, post.getDitemid());
        // another journal's post opens that entry (its video embed shown as a preview link), from the
        // entry and, as a link to a comment thread, from its comments
        links.shouldOverrideUrlLoading(web, "http://otherjournal.livejournal.com/26632.html");
        String other = page(launch(next(EventActivity.class)));
        assertTrue(other.contains("<h1>Other entry 4</h1>") && other.contains("<a href=\"http://$video4\"><img src="));
        // The earlier comments intent for 4176 is launched again so a link inside comments is
        // tried from that screen too.
        CommentsActivity thread = launch(comments);
        assertReadsNoOtherFiles(thread.mWebView);
        // The query and fragment on a thread link still lead to the entry, 26595.
        shadowOf(thread.mWebView).getWebViewClient().shouldOverrideUrlLoading(thread.mWebView, "http://otherjournal.livejournal.com/26595.html?thread=162#t162");
        assertTrue(page(launch(next(EventActivity.class))).contains("<h1>Other entry 3</h1>"));
    }

    @Test
    public void downloadButtonSavesEntryWithLocalImagesAndCommentsAndEntryPageUnsaves() {
        EventListFragment feed = loadedFeed();
        // The row's own download button saves without opening the entry; the wait covers both the
        // entry and its 28 comments being stored.
        row(feed, 0).findViewById(R.id.btn_download).performClick();
        waitFor(() -> saved().size() == 1 && DatabaseAdapter.getComments(app(), 4176, null).size() == 28);
        assertEquals(1, FeedTest.item(feed.getListAdapter(), 0).getLocal());
        String offline = saved().get(0).getOfflineEvent();
        Matcher local = Pattern.compile("src=\"file://([^\"]+)\"").matcher(offline);
        int files = 0;
        for (; local.find(); files++)
            assertTrue(local.group(1), new File(local.group(1)).isFile());
        assertEquals(2, files);

        // feed refreshes keep the saved entry's offline body
        for (int i = 0; i < 3; i++) {
            // Each refresh must raise the sync time, showing the row was rewritten, yet leave the
            // offline body as it was saved.
            long synced = saved().get(0).getSynctime();
            FeedTest.pull(feed.getPullToRefreshListView());
            waitFor(() -> saved().get(0).getSynctime() > synced);
            assertEquals(offline, saved().get(0).getOfflineEvent());
        }

        row(feed, 0).performClick();
        EventActivity entry = launch(next(EventActivity.class));
        WebView web = entry.mContentView;
        assertReadsNoOtherFiles(web);
        // On an entry that is already saved, the same download link removes it from both the
        // database and the application's list.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ljreader://downloadTapped");
        waitFor(() -> saved().isEmpty());
        assertTrue(((LJReaderApplication) app()).mLocalEntriesList.isEmpty());
    }

    @Test
    public void downloadsTabListsSavedEntriesAndOneOpensOfflineWithItsOfflineBody() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        LocalEventListFragment downloads = (LocalEventListFragment) main.tabAdapter.getItem(1);
        ListView list = downloads.getListView();
        // With nothing saved, the downloads list shows its empty view.
        waitFor(() -> list.getEmptyView() != null && list.getEmptyView().getVisibility() == View.VISIBLE);

        EventModel entry = new EventModel();
        entry.setDitemid(3553);
        entry.setLogtime("2014-05-13 11:31:00");
        entry.setSubject("Colour study");
        entry.setEvent("<p>online</p><img src=\"" + server.baseUrl() + "/images/3.png\">");
        entry.setOfflineEvent("<p>saved</p><img src=\"file:///saved/3.png\">");
        entry.setLocal(1);
        // The entry goes straight into the database with different online and offline bodies, so
        // the page shown offline proves which one is used.
        DatabaseAdapter.addEntry(app(), entry, false);
        // Switching away and back makes the tab read the database again.
        main.getSupportActionBar().setSelectedNavigationItem(0);
        main.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> downloads.getListAdapter().getCount() == 1);
        assertEquals(View.GONE, list.getEmptyView().getVisibility());

        goOffline();
        // Position 0 is mapped to its child the same way row does it.
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performClick();
        Intent open = next(EventActivity.class);
        // The intent marks the entry as local, and its page must use the offline body.
        assertTrue(open.getBooleanExtra("local", false));
        assertTrue(page(launch(open)).contains("<div id=\"content\"><p>saved</p><img src=\"file:///saved/3.png\"></div>"));
    }
}
