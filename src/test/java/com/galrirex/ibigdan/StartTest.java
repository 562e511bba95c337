/*
 * These tests cover app start. The splash loads the theme, restores the saved access token and
 * routes first to the first-run screen, then to MainActivity. A recreated MainActivity keeps
 * exactly the two fragments its tabs act on. The first-run screen shows one pager page per coach
 * mark and its button opens the main screen.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.galrirex.ibigdan.activity.FirstTimeActivity;
import com.galrirex.ibigdan.activity.SplashActivity;
import com.galrirex.ibigdan.api.DataManager;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void splashLoadsThemeRestoresTokenAndOpensFirstRunThenMain() throws Exception {
        DataManager.accessToken = null;
        // The token is stored as JSON in preferences named after the journal; the splash turns it
        // back into DataManager.accessToken, checked below as t1.
        app().getSharedPreferences(Constants.LJ_JOURNAL, Context.MODE_PRIVATE).edit()
                .putString("accessToken", "{\"token\":\"t1\",\"secret\":\"s1\",\"rawResponse\":\"\"}").commit();

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(FirstTimeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(DefaultTheme.getInstance().LJThemeFlurryKey);
        assertEquals("t1", DataManager.accessToken.getToken());

        // The first-run button was never pressed, yet the second splash routes to MainActivity, so
        // the first splash alone marks first run as done.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // a splash left before it is done finishes, so a return starts it anew
        assertTrue((app().getPackageManager().getActivityInfo(new ComponentName(app(), SplashActivity.class), 0).flags
                & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void rebuiltMainTabsActOnTheFragmentsItsPagerShows() {
        // After recreate, the fragment manager must hold just the two restored pager fragments,
        // and tabAdapter must return those same instances. Otherwise tab actions would reach
        // fragments that are not shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        List<Fragment> added = new ArrayList<Fragment>();
        // The support fragment list can hold null slots, and only added fragments count.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f != null && f.isAdded())
                added.add(f);
        assertEquals(2, added.size());
        assertTrue(added.contains(main.tabAdapter.getItem(0)) && added.contains(main.tabAdapter.getItem(1)));
    }

    @Test
    public void firstRunShowsOnePagePerCoachMarkAndOpensMain() {
        FirstTimeActivity activity = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.firstTimePager);
        // One pager page per coach-mark step in the default theme.
        assertEquals(DefaultTheme.getInstance().LJThemeCoachMarksSteps.length, pager.getAdapter().getCount());
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.titles);
        assertEquals(activity.getResources().getColor(R.color.default_btn_text), indicator.getFillColor());
        ((Button) activity.findViewById(R.id.firstTimeBtn)).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
