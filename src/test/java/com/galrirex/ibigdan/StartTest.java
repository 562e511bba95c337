package com.galrirex.ibigdan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.galrirex.ibigdan.activity.FirstTimeActivity;
import com.galrirex.ibigdan.activity.SplashActivity;
import com.galrirex.ibigdan.api.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void splashLoadsThemeRestoresTokenAndOpensFirstRunThenMain() {
        DataManager.accessToken = null;
        app().getSharedPreferences(Constants.LJ_JOURNAL, Context.MODE_PRIVATE).edit()
                .putString("accessToken", "{\"token\":\"t1\",\"secret\":\"s1\",\"rawResponse\":\"\"}").commit();

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(FirstTimeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(DefaultTheme.getInstance().LJThemeFlurryKey);
        assertEquals("t1", DataManager.accessToken.getToken());

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstRunShowsOnePagePerCoachMarkAndOpensMain() {
        FirstTimeActivity activity = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.firstTimePager);
        assertEquals(DefaultTheme.getInstance().LJThemeCoachMarksSteps.length, pager.getAdapter().getCount());
        ((Button) activity.findViewById(R.id.firstTimeBtn)).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
