/*
 * These tests cover the tags tab and the entry lists it opens. Signed in, tags come from the REST
 * service sorted by use, and a tag opens OnlineTagActivity with the server's entries paged by
 * offset. Offline, tags are counted from cached entries, and a tag opens SearchableActivity with
 * the cached ones. reusedRowKeepsDefaultImage checks that a thumbnail still loading into a row
 * does not land on that row once it is reused for another entry.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.*;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.ibigdan.activity.OnlineTagActivity;
import com.galrirex.ibigdan.activity.SearchableActivity;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.adapter.EventModelTagListAdapter;
import com.galrirex.ibigdan.adapter.OnlineTagListAdapter;
import com.galrirex.ibigdan.adapter.TagListAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.LJRestClient;
import com.galrirex.ibigdan.fragment.TagsFragment;
import com.galrirex.ibigdan.model.EventModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.scribe.model.Token;

public class TagsTest extends AppTest {

    /** Opens the tags tab and waits for its list of the given kind. */
    private static TagsFragment tagsTab(MainActivity main, Class<? extends ListAdapter> type) {
        // Tab 2 is the tags tab. Its adapter class depends on sign-in and connectivity, so the
        // wait is for the expected class rather than for any adapter.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        TagsFragment tags = (TagsFragment) main.tabAdapter.getItem(2);
        waitFor(() -> type.isInstance(tags.getListAdapter()));
        return tags;
    }

    private static String row(TagsFragment tags, int position) {
        View v = tags.getListAdapter().getView(position, null, tags.getListView());
        // A row reads "tag=count" from its two text views.
        return ((TextView) v.findViewById(R.id.tagItem)).getText() + "=" + ((TextView) v.findViewById(R.id.tagSum)).getText();
    }

    private static String subject(ListAdapter list, int position) {
        return ((EventModel) list.getItem(position)).getSubject();
    }

    @Test
    public void signedInTagsComeFromRestByUseAndOpenTheirServerEntries() {
        // the service answers the tags call only when it is signed with a token it issued
        DataManager.accessToken = new Token("not-issued", "x");
        DataManager.setService();
        // A one-element array lets the anonymous handler hand the status back to the test thread.
        int[] refused = new int[1];
        LJRestClient.getTags(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable e) {
                refused[0] = status;
            }
        });
        waitFor(() -> refused[0] == 401);

        DataManager.accessToken = new Token("seeded-access-token", "x");
        DataManager.setService();
        TagsFragment tags = tagsTab(Robolectric.buildActivity(MainActivity.class).setup().get(), OnlineTagListAdapter.class);
        // Tags are listed by use count, highest first.
        assertEquals("photo=5 travel=4 cats=3", row(tags, 0) + " " + row(tags, 1) + " " + row(tags, 2));

        // Clicking position 0 (photo) starts OnlineTagActivity; a null view is enough for the
        // list's click path.
        tags.getListView().performItemClick(null, 0, 0);
        OnlineTagActivity activity = launch(nextStarted());
        EventModelTagListAdapter entries = (EventModelTagListAdapter) ((ListView) activity.findViewById(R.id.list)).getAdapter();
        waitFor(() -> entries.getCount() == 5);
        assertEquals("Colour study", subject(entries, 0));
        assertEquals("Morning in the mountains", subject(entries, 4));
        // the next page skips the entries shown
        assertEquals("5", entries.cursor);
        reusedRowKeepsDefaultImage(entries);
    }

    /** A row still loading its thumbnail (entry 0), reused for an entry without one (entry 1), keeps the default image. */
    static void reusedRowKeepsDefaultImage(ListAdapter entries) {
        // Clearing the memory cache makes entry 0's thumbnail load anew, so the load is still
        // running when the row is reused.
        ImageLoader.getInstance().clearMemoryCache();
        String thumbnail = ((EventModel) entries.getItem(0)).getThumbnailUrl();
        ((EventModel) entries.getItem(1)).setThumbnailUrl(null);
        // The view made for position 0 is passed back as the convert view for position 1, which
        // has no thumbnail.
        View row = entries.getView(1, entries.getView(0, null, null), null);
        Drawable plain = ((ImageView) row.findViewById(R.id.list_image)).getDrawable();
        // Once entry 0's thumbnail is in the memory cache, another 200 ms passes so the row's own
        // load has finished too.
        waitFor(() -> AccountTest.fromMemory(thumbnail));
        long loaded = System.currentTimeMillis() + 200;
        waitFor(() -> System.currentTimeMillis() > loaded);   // the row's own load has finished too
        // assertSame checks that the default drawable instance was not replaced.
        assertSame(plain, ((ImageView) row.findViewById(R.id.list_image)).getDrawable());
    }

    @Test
    public void offlineTagsAreCountedFromCachedEntriesAndOpenTheCachedOnes() {
        DataManager.accessToken = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed out, opening the main screen caches ten feed entries; the tags below are counted
        // from those.
        waitFor(() -> DatabaseAdapter.getAllEntries(app(), 20, null, false, false).size() == 10);
        DataManager.accessToken = new Token("seeded-access-token", "x");
        DataManager.setService();
        // A token is set and the network taken away, so the tab shows the offline TagListAdapter.
        goOffline();
        TagsFragment tags = tagsTab(main, TagListAdapter.class);
        // Counted from the ten cached entries: photo on three of them, cats on two.
        assertEquals("photo=3 cats=2", row(tags, 0) + " " + row(tags, 1));

        tags.getListView().performItemClick(null, 0, 0);
        SearchableActivity activity = launch(nextStarted());
        ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Colour study", subject(list.getAdapter(), 0));
        assertEquals("Rooftops at night", subject(list.getAdapter(), 2));
    }
}
