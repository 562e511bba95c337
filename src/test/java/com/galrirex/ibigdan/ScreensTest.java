/*
 * These tests cover what the entry screen starts: journal pages, the browser, the image viewer and
 * the share sheet, plus the debug screen. Most tests call openFirstEntry, which loads the feed
 * signed out, clicks its first row and launches the started EventActivity. tap then hands a URL to
 * the entry web view's client, as if the reader had tapped a link. nextStarted and launch open
 * whatever activity the client started. The share sheet is a fragment tagged "share", reached
 * through shareButton.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrirex.ibigdan.activity.BrowserActivity;
import com.galrirex.ibigdan.activity.DebugActivity;
import com.galrirex.ibigdan.activity.EventActivity;
import com.galrirex.ibigdan.activity.FirstTimeActivity;
import com.galrirex.ibigdan.activity.ForeignJournalActivity;
import com.galrirex.ibigdan.activity.ImageViewerActivity;
import com.galrirex.ibigdan.activity.SplashActivity;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.adapter.EventModelForeignListAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.fragment.EventListFragment;
import com.galrirex.ibigdan.widget.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ScreensTest extends AppTest {

    /** The feed's first entry (4176), opened from its row. */
    private static EventActivity openFirstEntry() {
        // Cleared so the feed loads with no signed-in token, whatever an earlier test left in this
        // static field.
        DataManager.accessToken = null;
        EventListFragment feed = FeedTest.feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Waits for at least ten rows, then clicks row 0, which the screen opens as entry 4176.
        waitFor(() -> feed.getListAdapter().getCount() >= 10);
        feed.getListAdapter().getView(0, null, feed.getListView()).performClick();
        return launch(nextStarted());
    }

    private static boolean tap(EventActivity entry, String url) {
        // Returns whether the client took over the URL. True means the app handled it and the web
        // view does not load it.
        return shadowOf(entry.mContentView).getWebViewClient().shouldOverrideUrlLoading(entry.mContentView, url);
    }

    private static View shareButton(FragmentActivity activity, int id) {
        // Runs pending transactions so the share fragment gets added; waitFor then covers the time
        // until it can be found by tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("share") != null);
        return activity.getSupportFragmentManager().findFragmentByTag("share").getView().findViewById(id);
    }

    @Test
    public void profileLinkOpensThatJournalPagedAndItsEntriesReadOnly() {
        // A journal's root URL is handled by the app and opens ForeignJournalActivity.
        assertTrue(tap(openFirstEntry(), "http://otherjournal.livejournal.com/"));
        ForeignJournalActivity journal = launch(nextStarted());
        ListView list = (ListView) journal.findViewById(R.id.list);
        EventModelForeignListAdapter adapter = (EventModelForeignListAdapter) list.getAdapter();
        // The first page of the other journal holds four entries, and the cursor is set from the
        // oldest of them.
        waitFor(() -> adapter.getCount() == 4);
        // the next page is the one before the oldest entry shown
        assertEquals("2014-04-11 12:00:00", adapter.cursor);

        adapter.getView(1, null, list).performClick();
        EventActivity foreign = launch(nextStarted());
        String html = shadowOf(foreign.mContentView).getLastLoadDataWithBaseURL().data;
        // An entry from another journal is rendered with the share control but without the
        // download control.
        assertTrue(html.contains("Entry 3 of another journal") && html.contains("id=\"share\""));
        assertFalse(html.contains("id=\"download\""));
        TagsTest.reusedRowKeepsDefaultImage(adapter);
    }

    @Test
    public void otherLinkOpensBrowserWithTitleBackForwardAndShare() {
        tap(openFirstEntry(), "http://example.com/news");
        BrowserActivity browser = launch(nextStarted());
        WebView web = (WebView) browser.findViewById(R.id.browser_webview);
        assertEquals("http://example.com/news", shadowOf(web).getLastLoadedUrl());
        // the page loads and the reader follows a link on it
        shadowOf(web).pushEntryToHistory("http://example.com/news");
        shadowOf(web).pushEntryToHistory("http://example.com/news/2");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "News 2");
        View bar = browser.getSupportActionBar().getCustomView();
        View back = bar.findViewById(R.id.btn_back_browser), forward = bar.findViewById(R.id.btn_forward_browser);
        assertEquals("News 2", ((TextView) bar.findViewById(R.id.title_browser)).getText().toString());
        // With two history entries and the last one current, only back is enabled.
        assertTrue(back.isEnabled() && !forward.isEnabled());
        back.performClick();
        // onPageStarted is reported by hand after going back, which is what brings the forward
        // button up to date.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        assertTrue(web.getUrl().endsWith("/news") && forward.isEnabled());
        forward.performClick();
        assertTrue(web.getUrl().endsWith("/news/2"));

        bar.findViewById(R.id.btn_share_browser).performClick();
        View inBrowser = shareButton(browser, R.id.btnShareB);
        // In the browser, btnShareB is visible, while an entry's share sheet hides it. Here it
        // sends ACTION_VIEW with the page's current URL.
        assertEquals(View.VISIBLE, inBrowser.getVisibility());
        inBrowser.performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " " + web.getUrl(), view.getAction() + " " + view.getDataString());
    }

    @Test
    public void tappedImageShowsFullScreenFromTheServer() {
        tap(openFirstEntry(), "ljreader://imageTapped/" + server.baseUrl() + "/images/2.png");
        ImageViewerActivity viewer = launch(nextStarted());
        TouchImageView image = (TouchImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> image.getDrawable() != null);
        // The decoded bitmap's width shows the served image itself reached the view, not a
        // placeholder.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0);
    }

    @Test
    public void shareButtonsStartViewOrSendIntentsWithTheEntryUrl() throws Exception {
        String url = "http://ibigdan.livejournal.com/4176.html";
        EventActivity entry = openFirstEntry();
        tap(entry, "ljreader://shareTapped");
        assertEquals(View.GONE, shareButton(entry, R.id.btnShareB).getVisibility());
        shareButton(entry, R.id.btnShareG).performClick();
        // The entry URL is percent-encoded into the share link, ":" as %3A and "/" as %2F.
        assertEquals("https://plus.google.com/share?url=http%3A%2F%2Fibigdan.livejournal.com%2F4176.html", nextStarted().getDataString());

        // with a client installed, the entry goes to it as text to send
        ComponentName client = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        // Registers an activity answering ACTION_SEND with text/plain. With a client installed,
        // the share button goes to it instead of a web link.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(client);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(client, send);
        // The share sheet is opened again before the second button is used.
        tap(entry, "ljreader://shareTapped");
        shareButton(entry, R.id.btnShareT).performClick();
        // The started intent carries the send intent in EXTRA_INTENT; its package and text are
        // checked.
        Intent target = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " com.twitter.android", target.getAction() + " " + target.getPackage());
        assertEquals(url, target.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void debugScreenShowsVersionClearsCacheSwitchesJournalAndSetsFirstRunFlag() throws Exception {
        // the installed package, with the build time on its classes.dex
        File apk = new File(app().getCacheDir(), "app.apk");
        // The debug screen's version line shows the time of classes.dex in the app's source APK.
        // The test writes a zip with that entry and points sourceDir at it.
        ZipEntry dex = new ZipEntry("classes.dex");
        // Zip entry times keep only two-second precision, and this value is a whole number of
        // minutes, so it reads back unchanged.
        dex.setTime(1400251920000L);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(dex);
        }
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.sourceDir = apk.getPath();
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted();
        // Loads ten entries into the database, so clearing the post cache has rows to remove.
        DataManager.getEvents(10, null, (LJReaderApplication) app());
        waitFor(() -> DatabaseAdapter.getAllEntries(app(), 20, null, false, false).size() == 10);

        // the launcher's second entry opens it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ActivityInfo entry = null;
        // DebugActivity is found among the package's launcher activities by class name.
        for (ResolveInfo r : app().getPackageManager().queryIntentActivities(launcher, 0))
            if (r.activityInfo.name.equals(DebugActivity.class.getName())) entry = r.activityInfo;
        assertEquals("Debug", entry.loadLabel(app().getPackageManager()).toString());
        DebugActivity debug = launch(launcher.setClassName(app(), entry.name));
        assertEquals("Version: 1.0; " + SimpleDateFormat.getInstance().format(new Date(1400251920000L)),
                ((TextView) debug.findViewById(R.id.debug_versionInfo)).getText().toString());
        debug.findViewById(R.id.btnCleanPostCache).performClick();
        // Cleaning the post cache empties both the database table and the application's in-memory
        // entry list.
        assertEquals(0, DatabaseAdapter.getAllEntries(app(), 20, null, false, false).size() + ((LJReaderApplication) app()).mEntriesList.size());
        // Constants.LJ_JOURNAL is static and also names the shared preferences, so finally
        // restores it even if the assertion fails.
        try {
            ((RadioButton) debug.findViewById(R.id.radioSetRuchp)).setChecked(true);
            debug.findViewById(R.id.btnChgLj).performClick();
            assertEquals("ru-chp", Constants.LJ_JOURNAL);
        } finally {
            Constants.LJ_JOURNAL = "ibigdan";
        }

        CheckBox firstRun = (CheckBox) debug.findViewById(R.id.chbxFirstTime_debug);
        assertFalse(firstRun.isChecked());
        // Checking the first-run box makes the next splash route to FirstTimeActivity again.
        firstRun.setChecked(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(FirstTimeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
