/*
 * These tests cover the app's push notifications under Robolectric. The settings switch registers
 * the device with the server and unregisters it. Incoming messages become notifications that open
 * comments or the main screen. A SERVICE_NOT_AVAILABLE error leads to retries with a doubling
 * backoff. Before each test, the GCMHelper singleton is cleared and a fixed Android ID is set. The
 * helper methods run GCMIntentService directly on intents shaped like the platform's own. They
 * then read the resulting alarm, notification or started service from Robolectric's shadows.
 */
package com.galrirex.ibigdan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.galrirex.ibigdan.activity.CommentsActivity;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.fragment.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.scribe.model.Token;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

public class PushTest extends AppTest {

    /**
     * Written as the secure ANDROID_ID before each test; after registering, the tests look this
     * key up in the server's push device and subscription maps.
     */
    private static final String DEVICE = "push-test-device";

    @Before
    public void newProcess() throws Exception {
        // GCMHelper is a process-wide singleton; each test runs a new application
        Field instance = GCMHelper.class.getDeclaredField("instance");
        // The field is private, so reflection has to open it. Without the reset, a helper built in
        // an earlier test would carry its tokens and backoff into this one.
        instance.setAccessible(true);
        instance.set(null, null);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // DataManager holds a static context, so it is pointed at this test's application rather
        // than one left by an earlier test.
        DataManager.context = app();
    }

    /** Runs the push service on an intent, as the system runs a started one. */
    private static void runService(Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so the service's effects are
        // visible as soon as this returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static void pushMessage(String text, String type) {
        // The message extra becomes the notification text and t picks the screen to open. For type
        // 27, p and r arrive in CommentsActivity as postId 3590 and dtalkid 127.
        runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text).putExtra("t", type)
                .putExtra("p", "3590").putExtra("r", "127"));
    }

    /** SERVICE_NOT_AVAILABLE, and the alarm set with the current retry token. */
    private static ScheduledAlarm serviceNotAvailable() {
        runService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's saved PendingIntent must carry the helper's current retry token; a broadcast
        // with an older token is checked later to start nothing.
        assertEquals(GCMHelper.getInstance(app()).getRetryToken(), shadowOf(alarm.operation).getSavedIntent().getLongExtra("retry_token", 0));
        return alarm;
    }

    private static Intent nextStartedService() {
        // Idling the main looper lets posted work start its service before the queue is read. When
        // nothing was started the result is null, which the retry test relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void settingsSwitchRegistersWithServerAndUnregisters() {
        // A token the server accepts, so the calls the switch makes are signed; setService
        // rebuilds the service with it.
        DataManager.accessToken = new Token("seeded-access-token", "x");
        DataManager.setService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 3 holds the settings fragment; its view is created asynchronously, hence the
        // waitFor.
        main.getSupportActionBar().setSelectedNavigationItem(3);
        SettingsFragment settings = (SettingsFragment) main.tabAdapter.getItem(3);
        waitFor(() -> settings.getView() != null);
        CompoundButton push = (CompoundButton) settings.getView().findViewById(R.id.push_switch);

        push.setChecked(true);
        // Turning the switch on starts GCMIntentService. Robolectric only records started
        // services, so the test takes the intent and runs it itself.
        Intent started = nextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        runService(started);
        waitFor(() -> server.pushSubscriptions().containsKey(DEVICE));
        assertEquals(GCMHelper.getInstance(app()).getGCMToken(), server.pushDevices().get(DEVICE));
        // A registered device is expected to have two subscriptions on the server.
        assertEquals(2, server.pushSubscriptions().get(DEVICE).length);
        assertTrue(push.isEnabled());

        push.setChecked(false);
        // The switch stays disabled while the unregister call is in flight. Only after it is
        // enabled again are both server maps checked for the device.
        assertFalse(push.isEnabled());
        waitFor(() -> push.isEnabled());
        assertFalse(server.pushDevices().containsKey(DEVICE) || server.pushSubscriptions().containsKey(DEVICE));

        push.setChecked(true);   // on again: the stored token goes with its subscriptions
        // No service run happens here, so the second switch-on relies on the token stored by the
        // first.
        waitFor(() -> push.isEnabled() && server.pushSubscriptions().containsKey(DEVICE));
        assertEquals(2, server.pushSubscriptions().get(DEVICE).length);

        // the service unreachable: the failed call puts the switch back, and nothing more is sent
        AtomicInteger calls = unreachable();
        push.setChecked(false);
        // No further call is expected, so there is nothing to wait on. The test lets half a second
        // pass, then checks that the one failed call counted by unreachable() was the only call.
        // It also checks that the switch went back to checked and enabled.
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, calls.get());
        assertTrue(push.isChecked() && push.isEnabled());
    }

    @Test
    public void pushMessagePostsNotificationOpeningCommentsOrMain() {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Type 27 yields a notification whose tap opens CommentsActivity for post 3590, thread
        // 127.
        pushMessage("Anna replied", "27");
        // Both messages post under notification id 1, so the second replaces the first and is read
        // from the same id.
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("Anna replied", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CommentsActivity comments = launch(shadowOf(n.contentIntent).getSavedIntents()[0]);
        assertEquals(3590 + " " + "127", comments.postId + " " + comments.dtalkid);
        waitFor(() -> comments.mCommentListModel != null);
        assertEquals(1, comments.mCommentListModel.getTopitems());

        // Type 1 yields a notification that opens MainActivity instead.
        pushMessage("New entry", "1");
        n = shadowOf(notifications).getNotification(1);
        assertEquals("New entry", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntents()[0].getComponent().getClassName());
    }

    @Test
    public void unavailableServiceSchedulesRetriesWithDoublingBackoff() throws Exception {
        GCMHelper helper = GCMHelper.getInstance(app());
        ScheduledAlarm alarm = serviceNotAvailable();
        long firstToken = helper.getRetryToken();
        // Worked backoff: the first failure sets the alarm 3000 ms from now and leaves 6000 as the
        // next backoff. The second failure then sets its alarm 6000 ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtTime);
        assertEquals(6000, helper.getBackoffTime());

        // the alarm goes off with no token stored: registration is tried again, and fails again
        alarm.operation.send();
        // With no GCM token stored, the retry starts a service intent carrying registration_id, a
        // new registration attempt.
        assertTrue(nextStartedService().hasExtra("registration_id"));
        alarm = serviceNotAvailable();
        assertEquals(SystemClock.elapsedRealtime() + 6000, alarm.triggerAtTime);

        // with a token stored the alarm retries unregistration
        helper.saveGCMToken("stub-stored");
        alarm.operation.send();
        // Once a token is saved, the same retry starts an intent carrying unregistered instead.
        assertTrue(nextStartedService().hasExtra("unregistered"));

        // an alarm with a stale token does nothing
        app().sendBroadcast(new Intent("com.google.android.gcm.intent.RETRY").setPackage(app().getPackageName())
                .putExtra("retry_token", firstToken));
        // firstToken was taken before the second failure issued a new retry token, so this
        // broadcast starts no service.
        assertNull(nextStartedService());
    }
}
