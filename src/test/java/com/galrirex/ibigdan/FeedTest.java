/*
 * Tests the main feed list: loading the first page, caching entries in the database,
 * pull-to-refresh, paging older entries by scrolling to the end, offline behaviour with the empty
 * view and Try again, and search over cached entries. Each test builds MainActivity with
 * Robolectric, takes the feed fragment from tab 0 and polls its adapter with waitFor until loads
 * finish. The cache test calls DatabaseAdapter directly to pin down how reads order, limit and
 * filter entries, and how storing an entry again keeps its saved flag.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.android.internal.view.menu.ActionMenuItemView;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.fragment.EventListFragment;
import com.galrirex.ibigdan.model.EventModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedTest extends AppTest {

    @Before
    public void reset() {
        // Static DataManager state is cleared so paging and locking start fresh in each test.
        DataManager.updateEntriesLocker = false;
        DataManager.currentItemEventList = 0;
    }

    static EventModel item(ListAdapter adapter, int position) {
        return (EventModel) adapter.getItem(position);
    }

    static EventListFragment feed(MainActivity main) {
        return (EventListFragment) main.tabAdapter.getItem(0);
    }

    /** The feed's cached entries, as the app reads them. */
    static int cached() {
        // Returns up to 20 entries, saved or not, leaving out those stored from a tag's list,
        // newest first, as the last test shows.
        return DatabaseAdapter.getAllEntries(app(), 20, null, false, false).size();
    }

    /** Drags the list down and lets go, as a user pulls to refresh. */
    static void pull(View view) {
        // All events share one timestamp; the 39 moves from y 40 to 800 in steps of 20 drag the
        // list down before the finger is lifted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 800; y += 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
    }

    @Test
    public void feedListsNewestFirstStoresEntriesRefreshesAndPagesOlder() {
        EventListFragment feed = feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListAdapter adapter = feed.getListAdapter();
        // Ten rows is the first page: 4176 is newest and 1795 tenth.
        waitFor(() -> adapter.getCount() == 10);
        assertEquals(4176, item(adapter, 0).getDitemid());
        assertEquals(1795, item(adapter, 9).getDitemid());
        View row = EntryTest.row(feed, 0);
        assertEquals("Sleeping cats in the sun", ((TextView) row.findViewById(R.id.list_label)).getText().toString());
        assertEquals("28", ((Button) row.findViewById(R.id.btn_comments)).getText().toString());
        ImageView thumbnail = (ImageView) row.findViewById(R.id.list_image);
        // The thumbnail loads in the background; a bitmap 64 pixels wide shows the image was
        // decoded into the row.
        waitFor(() -> {
            Drawable d = thumbnail.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
        });
        waitFor(() -> cached() == 10);

        EventModel before = item(adapter, 0);
        pull(feed.getPullToRefreshListView());
        // Refreshing starts as soon as the finger is lifted and ends when the load returns.
        assertTrue(feed.getPullToRefreshListView().isRefreshing());
        waitFor(() -> !feed.getPullToRefreshListView().isRefreshing());
        // The row must hold a new model object even though the newest entry keeps the same id.
        assertNotSame(before, item(adapter, 0));
        assertEquals(4176, item(adapter, 0).getDitemid());

        // Selecting the last row scrolls to the end, which loads the next, older page: six more
        // entries, ending at 293.
        feed.getListView().setSelection(9);
        waitFor(() -> adapter.getCount() == 16);
        assertEquals(293, item(adapter, 15).getDitemid());
        waitFor(() -> cached() == 16);
        TagsTest.reusedRowKeepsDefaultImage(adapter);
    }

    @Test
    public void offlineShowsEmptyViewTryAgainLoadsAndCachedEntriesListOffline() {
        // The active network is kept so it can be restored after goOffline.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        goOffline();
        EventListFragment feed = feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        View empty = feed.getView().findViewById(R.id.emptyLayout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        // unreachable keeps the network up but sends each request to a local port nothing listens
        // on, so the retry fails.
        unreachable();   // online, but the service does not answer: Try again shows again
        feed.getView().findViewById(R.id.btn_tryAgain).performClick();
        // Try again hides the empty view at once and shows it again only after the load fails.
        assertEquals(View.INVISIBLE, empty.getVisibility());
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The @After method is called directly to restore the default proxy mid-test.
        reachable();
        feed.getView().findViewById(R.id.btn_tryAgain).performClick();
        waitFor(() -> feed.getListAdapter().getCount() == 10);
        assertEquals(View.INVISIBLE, empty.getVisibility());
        waitFor(() -> cached() == 10);

        // the app started again without network: the list comes from the cache alone
        ((LJReaderApplication) app()).mEntriesList.clear();
        goOffline();
        ShadowToast.reset();
        EventListFragment again = feed(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(() -> again.getListAdapter().getCount() == 10);
        assertEquals(View.INVISIBLE, again.getView().findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(4176, item(again.getListAdapter(), 0).getDitemid());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsCachedEntriesBySubjectOrTextAndCollapsingItRestoresTheFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventListFragment feed = feed(main);
        ListAdapter adapter = feed.getListAdapter();
        waitFor(() -> adapter.getCount() == 10 && cached() == 10);

        // The first action item in the decor view is the search icon.
        ActionMenuItemView icon = find(main.getWindow().getDecorView(), ActionMenuItemView.class);
        icon.performClick(); // opens the search
        SearchView search = main.searchView;
        // An upper-case query still finds one cached entry; the second query matches text in an
        // entry's body rather than its subject.
        search.setQuery("КОШКИ", false);
        waitFor(() -> adapter.getCount() == 1 && item(adapter, 0).getDitemid() == 2381);
        search.setQuery("entry 13", false);
        waitFor(() -> adapter.getCount() == 1 && item(adapter, 0).getDitemid() == 3553);
        // Collapsing ends the search, reloads the feed, and must leave the update lock released.
        icon.getItemData().collapseActionView(); // the action bar's up control
        waitFor(() -> adapter.getCount() == 10 && !DataManager.updateEntriesLocker);

        icon.performClick();
        search.setQuery("entry 13", false);
        waitFor(() -> adapter.getCount() == 1);
        // The close button clears the query, which brings back the full list while search stays
        // open.
        search.findViewById(com.actionbarsherlock.R.id.abs__search_close_btn).performClick(); // clears the query
        waitFor(() -> adapter.getCount() == 10);
        icon.getItemData().collapseActionView();
        assertTrue(search.isIconified());
        assertFalse(DataManager.updateEntriesLocker);
        // Paging still works after search, showing the feed's state was restored.
        feed.getListView().setSelection(9);
        waitFor(() -> adapter.getCount() == 16);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in child order, the view itself first, returning the first match or
        // null if none.
        if (type.isInstance(view))
            return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void cacheReadsNewestFirstWithinLimitBeforeADateAndARefreshKeepsEntriesSaved() {
        // Four entries one day apart; 300 is saved and 400 is stored from a tag list.
        add(100, "2014-01-01 00:00:00", 0, false);
        add(200, "2014-01-02 00:00:00", 0, false);
        add(300, "2014-01-03 00:00:00", 1, false);
        add(400, "2014-01-04 00:00:00", 0, true); // cached from a tag's page, not the feed
        // Limit 2 gives the two newest feed entries, skipping 400.
        assertEquals(Arrays.asList(300, 200), ids(DatabaseAdapter.getAllEntries(app(), 2, null, false, false)));
        // The date bound is strict: 200, logged exactly at it, is left out, leaving only 100.
        assertEquals(Arrays.asList(100), ids(DatabaseAdapter.getAllEntries(app(), 10, "2014-01-02 00:00:00", false, false)));
        // The saved-only flag returns 300 alone.
        assertEquals(Arrays.asList(300), ids(DatabaseAdapter.getAllEntries(app(), 10, null, true, false)));

        // Storing the entry again with local -1 must not clear its saved state.
        add(300, "2014-01-03 00:00:00", -1, false); // the same entry fresh from the server
        List<EventModel> saved = DatabaseAdapter.getAllEntries(app(), 10, null, true, false);
        assertEquals(Arrays.asList(300), ids(saved));
        assertEquals(1, saved.get(0).getLocal());
    }

    private static void add(int ditemid, String logtime, int local, boolean inTagList) {
        EventModel e = new EventModel();
        e.setDitemid(ditemid);
        e.setLogtime(logtime);
        e.setSubject("s" + ditemid);
        e.setEvent("e" + ditemid);
        e.setLocal(local);
        DatabaseAdapter.addEntry(app(), e, inTagList);
    }

    private static List<Integer> ids(List<EventModel> entries) {
        List<Integer> ids = new ArrayList<Integer>();
        for (EventModel e : entries)
            ids.add(e.getDitemid());
        return ids;
    }
}
