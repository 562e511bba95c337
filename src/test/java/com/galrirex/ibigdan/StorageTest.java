/*
 * These tests cover local storage and app-wide receivers. DatabaseAdapter is used through the
 * content provider and DatabaseHandler directly on its tables. The connectivity receiver logs
 * changes and analytics events reach FlurryAgent. entry builds a minimal model whose body equals
 * its subject. A local value of 1 marks an entry as saved, which subjects shows with a star.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.database.DatabaseHandler;
import com.galrirex.ibigdan.model.CommentModel;
import com.galrirex.ibigdan.model.EventModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.scribe.model.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorageTest extends AppTest {

    private static EventModel entry(int ditemid, String subject, String tags, int local) {
        EventModel e = new EventModel();
        e.setDitemid(ditemid);
        e.setSubject(subject);
        // The body repeats the subject, so search has text to match in it.
        e.setEvent(subject);
        e.setTags(tags);
        e.setLocal(local);
        return e;
    }

    /** Subjects, saved ones marked with a star. */
    private static List<String> subjects(List<EventModel> entries) {
        List<String> out = new ArrayList<String>();
        for (EventModel e : entries)
            out.add(e.getSubject() + (e.getLocal() == 1 ? "*" : ""));
        return out;
    }

    @Test
    public void providerKeepsEntriesCommentsAndImageCacheThroughTheResolver() {
        DatabaseAdapter.addEntry(app(), entry(4176, "Cats", "cats", 1), false);
        // a later feed refresh of the entry updates it and keeps it saved; local 3 (being removed) is stored as 0
        DatabaseAdapter.addEntry(app(), entry(4176, "Cats (edited)", "cats", 0), false);
        DatabaseAdapter.addEntry(app(), entry(3883, "Notice", "news", 3), false);
        // The edited 4176 keeps its star and 3883 shows none, matching local 3 being stored as 0.
        assertEquals(List.of("Cats (edited)*", "Notice"), subjects(DatabaseAdapter.getAllEntries(app(), 10, null, false, false)));
        assertEquals(List.of("Cats (edited)*"), subjects(List.of(DatabaseAdapter.getEntry(app(), 4176))));

        DatabaseAdapter.addComment(app(), new CommentModel(), 4176, null);
        DatabaseAdapter.addComment(app(), new CommentModel(), 4176, "127");
        DatabaseAdapter.deleteComments(app(), 4176, "127");
        // Deleting thread 127's comments leaves the comment stored with a null thread.
        assertEquals(1, DatabaseAdapter.getComments(app(), 4176, null).size());

        ContentResolver resolver = app().getContentResolver();
        // The provider's authority followed by the image_cache table path.
        Uri images = Uri.parse("content://com.galrirex.ibigdan.database.DatabaseProvider/image_cache");
        ContentValues image = new ContentValues();
        image.put(DatabaseHandler.KEY_IMGURL, "http://x/1.png");
        image.put(DatabaseHandler.KEY_IMGPATH, "/cache/1");
        resolver.insert(images, image);
        // delete returns the number of rows removed, one for the single row with that path.
        assertEquals(1, resolver.delete(images, DatabaseHandler.KEY_IMGPATH + "=?", new String[] { "/cache/1" }));
    }

    @Test
    public void handlerSavesSearchesCountsAndDeletesOnItsOwnTables() {
        DatabaseHandler db = new DatabaseHandler(app());
        db.addEntry(entry(4176, "Sleeping cats", "cats, nature", 0));
        db.addEntry(entry(3260, "Forest after rain", "nature", 0));
        db.addEntry(entry(1172, "The cat and the box", "cats", 0));
        EventModel saved = entry(1172, "The cat and the box", "cats", 0);
        saved.setOfflineEvent("<p>offline</p>");
        // saveEntry marks an entry as saved and stores its offline HTML, read back below through
        // getLocalEntry.
        db.saveEntry(saved);
        db.saveEntry(entry(3260, "Forest after rain", "nature", 0));

        assertEquals(List.of("Sleeping cats", "Forest after rain*", "The cat and the box*"), subjects(db.getAllEntries()));
        assertEquals("<p>offline</p>", db.getLocalEntry(1172).getOfflineEvent());
        // Search ignores case: "CAT" matches "Sleeping cats" and "The cat and the box".
        assertEquals(List.of("Sleeping cats", "The cat and the box"), subjects(db.searchEntries("CAT")));
        // Tag search matches an entry whose tag list is "cats, nature" as well as one tagged just
        // "nature".
        assertEquals(List.of("Sleeping cats", "Forest after rain"), subjects(db.searchEntriesByTag("nature")));
        // The counts fit the saved entries only: saved 1172 has cats and 3260 has nature, while
        // unsaved 4176 adds to neither.
        assertEquals("{cats=1, nature=1}", db.getTags().toString());

        // Removing saved 1172 leaves 3260 as the only local entry.
        db.deleteSavedEntry(saved);
        assertEquals(List.of("Forest after rain*"), subjects(db.getLocalEntries()));
        db.deleteSavedEntries();
        db.deleteAll();
        assertEquals(0, db.getLocalEntries().size() + db.getAllEntries().size());
    }

    @Test
    public void netCheckerLogsConnectivityChanges() {
        ShadowLog.clear();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // While online, the first broadcast logs once under the ibigdan tag; after goOffline the
        // second broadcast adds a second line.
        waitFor(() -> ShadowLog.getLogsForTag("ibigdan").size() == 1);
        goOffline();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ShadowLog.getLogsForTag("ibigdan").size() == 2);
        assertEquals("internet connected", ShadowLog.getLogsForTag("ibigdan").get(0).msg);
        assertEquals("no internet", ShadowLog.getLogsForTag("ibigdan").get(1).msg);
    }

    @Test
    public void analyticsEventsReachTheAgentWithTheirParameters() {
        FlurryAgent.events.clear();
        DataManager.accessToken = new Token("seeded-access-token", "x");
        DataManager.setService();
        // With an empty identity type, the log-in service is reported as livejournal.
        DataManager.identityType = "";
        // Without Wi-Fi network info, the Wi-Fi parameter is reported as no.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // no Wi-Fi
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("JournalMainPage", FlurryAgent.events.get(0).getKey());
        Map<String, String> p = FlurryAgent.events.get(0).getValue();
        // Reads five parameters of the first event, JournalMainPage: the journal id, login,
        // livejournal, version 1.0 and no.
        assertEquals("ibigdan.galrirex.com login livejournal 1.0 no", p.get("JournalMainPage") + " " + p.get("sm_vd_login_status")
                + " " + p.get("sm_vd_log_in_service") + " " + p.get("sm_app_version") + " " + p.get("sm_app_load_data_via_wifi"));

        // The token is cleared before switching to tab 1, so that tab's DownloadedPage event
        // reports logout.
        DataManager.accessToken = null;
        main.getSupportActionBar().setSelectedNavigationItem(1);
        Map.Entry<String, Map<String, String>> last = FlurryAgent.events.get(FlurryAgent.events.size() - 1);
        assertEquals("DownloadedPage logout", last.getKey() + " " + last.getValue().get("sm_vd_login_status"));
    }
}
