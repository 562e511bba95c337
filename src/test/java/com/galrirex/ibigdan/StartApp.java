/*
 * This walks the start-up flow once and prints it. If the splash routes to the first-run screen,
 * its button is clicked to reach MainActivity. After that, each tab title and each feed row are
 * written to standard output: log time, subject, comment count, and whether the row has a picture.
 */
package com.galrirex.ibigdan;

import android.content.Intent;
import android.widget.Button;

import com.galrirex.ibigdan.activity.FirstTimeActivity;
import com.galrirex.ibigdan.activity.SplashActivity;
import com.galrirex.ibigdan.fragment.EventListFragment;
import com.galrirex.ibigdan.model.EventModel;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, not a test: runs SplashActivity against the journal stand-in, follows it into
 * MainActivity and prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("Journal stand-in at " + server.baseUrl());
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        // Which screen comes first depends on whether first run is already marked done in this
        // application's state.
        if (next.getComponent().getClassName().equals(FirstTimeActivity.class.getName())) {
            System.out.println("First run: " + next.getComponent().getShortClassName());
            ((Button) launch(next).findViewById(R.id.firstTimeBtn)).performClick();
            next = nextStarted();
        }
        MainActivity main = launch(next);
        EventListFragment feed = (EventListFragment) main.tabAdapter.getItem(0);
        // The feed loads asynchronously, so the listing waits for at least one row.
        waitFor(() -> feed.getListAdapter().getCount() > 0);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < main.getSupportActionBar().getTabCount(); i++)
            tabs.append(" [").append(main.getSupportActionBar().getTabAt(i).getText()).append("]");
        System.out.println(main.getClass().getSimpleName() + " tabs:" + tabs);
        for (int i = 0; i < feed.getListAdapter().getCount(); i++) {
            EventModel entry = (EventModel) feed.getListAdapter().getItem(i);
            System.out.println(entry.getLogtime() + "  " + entry.getSubject() + "  (" + entry.getReply_count()
                    + " comments" + (entry.getThumbnailUrl() != null ? ", picture" : "") + ")");
        }
    }
}
