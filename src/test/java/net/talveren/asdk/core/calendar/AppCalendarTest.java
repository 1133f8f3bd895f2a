/*
 * Tests AppCalendarManager against the calendar state held by a local test server. A member user
 * is added and signed in with a freshly issued access token, and the manager comes from the
 * Injector. Requests answer through Got listeners that the tests poll until done. Cache writes
 * happen on the platform thread, so flush queues a task there and waits for it before the cache is
 * relied on. The tests cover setting changes and downloads, event downloads and their cache,
 * downloads started from inside a callback, and the polling that schedules reminder alarms and
 * shows notifications.
 */
package net.talveren.asdk.core.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.calendar.data.CalendarEventData;
import net.talveren.asdk.core.calendar.data.CalendarSettingData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.CalendarRpc;
import standin.StandInServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppCalendarTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private CalendarRpc.State mCal;
    private String mUser;
    private AppCalendarManager mManager;

    /**
     * Captures one callback. done flips on success or failure, while result is set only on
     * success, so a null result after done can mean failure. The fields are volatile because the
     * test thread polls them while callbacks may run on another thread.
     */
    static class Got<T> implements AppCalendarManager.OnLoadListener<T> {
        volatile boolean done;
        volatile List<T> result;

        public void onSuccess(List<T> r) {
            result = r;
            done = true;
        }

        public void onFailure(String error) {
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.initPlatform(mApp, mServer).awaitInitialized(5, TimeUnit.SECONDS);
        mUser = mServer.store().addUser("7", "member", 2).id;
        TestSupport.signIn(mServer.store().issueAccessToken(mUser));
        mCal = mServer.store().calendar;
        mManager = Injector.getInstance(AppCalendarManager.class);
    }

    @After
    public void tearDown() {
        // Polling is stopped before shutdown so that it does not keep running into the next test.
        mManager.stopUpdateSettingPolling();
        TestSupport.shutdown();
    }

    private <T> List<T> await(Got<T> g) {
        TestSupport.await(() -> g.done, 5000);
        return g.result;
    }

    /** Waits until the cache writes queued on the platform thread are done. */
    private static void flush() throws InterruptedException {
        CountDownLatch l = new CountDownLatch(1);
        // Following flush's contract, once this task has run, the cache writes queued before it
        // are done.
        Core.runOnGreePlatformThread(l::countDown);
        assertTrue(l.await(5, TimeUnit.SECONDS));
    }

    private static String flags(List<CalendarSettingData> l) {
        // Formats the first setting as its appId, a colon, then the registered and notifiable
        // flags; for example 5:10 means registered but not notifiable.
        return l.get(0).appId + ":" + l.get(0).registered + l.get(0).notifiable;
    }

    private static JSONObject event(int id, int appId, int repeat, String startDate) throws Exception {
        return new JSONObject().put("event_id", id).put("app_id", appId).put("repeat_type", repeat)
                .put("event_name", "Raid " + id).put("url", "http://127.0.0.1/e/" + id).put("description", "Boss")
                .put("start_date", startDate).put("start_time", "10:00:00").put("available", 1);
    }

    @Test
    public void settingsAreChangedOnServerAndCachedUntilDownloaded() throws Exception {
        // The register update is expected to call back without a list result.
        assertNull(await(new Got<CalendarSettingData>() {{ mManager.updateSettingRegister(5, true, false, this); }}));
        await(new Got<CalendarSettingData>() {{ mManager.updateSettingNotify(5, true, this); }});
        assertEquals(Set.of(5), mCal.of(mCal.registered, mUser));
        assertEquals(Set.of(5), mCal.of(mCal.notifying, mUser));
        flush();
        // Clearing the server's notifying set leaves the cache stale. getSetting still returns
        // 5:11 from the cache, while downloadSetting fetches 5:10, which getSetting also returns
        // after a flush.
        mCal.of(mCal.notifying, mUser).clear();
        assertEquals("5:11", flags(await(new Got<CalendarSettingData>() {{ mManager.getSetting(5, this); }})));
        assertEquals("5:10", flags(await(new Got<CalendarSettingData>() {{ mManager.downloadSetting(5, this); }})));
        flush();
        assertEquals("5:10", flags(await(new Got<CalendarSettingData>() {{ mManager.getSetting(5, this); }})));
        // An app the server does not list is reported unregistered.
        assertEquals("8:00", flags(await(new Got<CalendarSettingData>() {{ mManager.getSetting(8, this); }})));
        // A reply the app cannot read fails.
        mCal.unreadable = true;
        assertNull(await(new Got<CalendarSettingData>() {{ mManager.downloadSetting(5, this); }}));
    }

    @Test
    public void eventsAreDownloadedCachedAndResetByInit() throws Exception {
        mCal.events(5).add(event(11, 5, 0, "2099-01-02").put("end_date", "2099-01-03"));
        CalendarEventData e = await(new Got<CalendarEventData>() {{ mManager.getEvents(5, this); }}).get(0);
        // A start_time of 10:00:00 is expected as 36000000 ms, which is ten hours.
        assertEquals("11 Raid 11 Boss 36000000", e.eventId + " " + e.eventName + " " + e.description + " " + e.startTime.getTime());
        assertEquals(4070962800000L, e.startDate.getTime()); // 2099-01-02 00:00 Asia/Tokyo
        flush();
        mCal.events(5).clear();
        // With the server's list emptied, getEvents still returns the one cached event. After
        // init, the next read returns none.
        assertEquals(1, await(new Got<CalendarEventData>() {{ mManager.getEvents(5, this); }}).size());
        mManager.init();
        assertEquals(0, await(new Got<CalendarEventData>() {{ mManager.getEvents(5, this); }}).size());
        mCal.unreadable = true;
        assertNull(await(new Got<CalendarEventData>() {{ mManager.downloadEvents(5, this); }}));
    }

    @Test
    public void aListenerDownloadsAgainFromItsCallback() throws Exception {
        mCal.events(5).add(event(11, 5, 0, "2099-01-02"));
        Got<CalendarEventData> events = new Got<CalendarEventData>();
        Got<CalendarSettingData> setting = new Got<CalendarSettingData>();
        // The outer listener starts a second download for the same app from inside its onSuccess
        // before completing. That inner download must still finish with the event; the same is
        // checked for settings.
        await(new Got<CalendarEventData>() {{ mManager.downloadEvents(5, this); }
            public void onSuccess(List<CalendarEventData> r) { mManager.downloadEvents(5, events); super.onSuccess(r); }});
        assertEquals(1, await(events).size());
        await(new Got<CalendarSettingData>() {{ mManager.downloadSetting(5, this); }
            public void onSuccess(List<CalendarSettingData> r) { mManager.downloadSetting(5, setting); super.onSuccess(r); }});
        assertEquals("5:00", flags(await(setting)));
    }

    @Test
    public void loginStartsPollingWhoseAlarmShowsTheReminder() throws Exception {
        mCal.of(mCal.registered, mUser).addAll(Set.of(5, 6));
        mCal.of(mCal.notifying, mUser).add(5);
        mCal.events(5).add(event(11, 5, 127, "2020-01-01")); // every day, no end date
        mCal.events(6).add(event(12, 6, 127, "2020-01-01")); // app 6 has notifications off
        // This dispatch is expected to start polling, which reads the settings and events and
        // schedules an alarm.
        Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(0, 6, null, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        TestSupport.await(() -> !alarms.getScheduledAlarms().isEmpty(), 5000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Intent i = shadowOf(alarm.operation).getSavedIntent();
        // Only app 5 has notifications on, so the alarm carries event 11 of app 5 and its title.
        assertEquals("11 5 60 Raid 11", i.getIntExtra("event_id", 0) + " " + i.getIntExtra("app_id", 0) + " " + i.getIntExtra("ntype", 0) + " " + i.getStringExtra("title"));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        flush();
        // Still one alarm after flush, because app 6 has notifications off and gets none.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Firing the alarm should post a notification whose text is the event description and
        // whose tap target is the event URL.
        alarms.fireAlarm(alarm);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.await(() -> shadowOf(nm).getNotification(5060) != null, 5000);
        Notification n = shadowOf(nm).getNotification(5060);
        assertEquals("Boss", shadowOf(n).getContentText());
        assertEquals("http://127.0.0.1/e/11", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // The receiver re-arms the alarm from the cached events.
        TestSupport.await(() -> alarms.getScheduledAlarms().size() == 1, 5000);
    }
}
